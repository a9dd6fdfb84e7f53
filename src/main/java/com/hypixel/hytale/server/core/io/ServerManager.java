/*
 * Holds a process-wide reference to the most recently constructed manager and a thread-safe list
 * of listeners. Listeners can be added or removed from any thread. Readers get an immutable copy
 * taken when they call.
 */
package com.hypixel.hytale.server.core.io;

import com.hypixel.hytale.protocol.io.ServerListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Keeps the network listeners the server accepts connections on. The last one made is the one
 * {@link #get()} returns.
 */
public class ServerManager {
   @Nullable
   private static volatile ServerManager instance;
   @Nonnull
   private final List<ServerListener> listeners = new CopyOnWriteArrayList<>();

   public ServerManager() {
      // Each construction replaces the instance that get() returns; it is null before the first
      // one.
      instance = this;
   }

   @Nullable
   public static ServerManager get() {
      return instance;
   }

   /**
    * A snapshot of the current listeners.
    */
   @Nonnull
   public List<ServerListener> getListeners() {
      return List.copyOf(this.listeners);
   }

   public void addListener(@Nonnull ServerListener listener) {
      this.listeners.add(listener);
   }

   public void removeListener(@Nonnull ServerListener listener) {
      this.listeners.remove(listener);
   }
}
