/*
 * Gathers the outcome of listeners that check a loaded asset pack: a list of reasons and a sticky
 * flag that says whether the server must stop. All access is synchronized, so listeners on several
 * threads can report into one event.
 */
package com.hypixel.hytale.server.core.asset;

import com.hypixel.hytale.event.IEvent;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Dispatched once the asset pack has loaded. A listener that finds the assets unusable marks the load failed; the
 * server then stops with the reasons.
 */
public class LoadAssetEvent implements IEvent<Void> {
   @Nonnull
   private final List<String> failureReasons = new ArrayList<>();
   private boolean shouldShutdown;

   /**
    * Records why the load failed; with {@code shouldShutdown} the server must stop.
    */
   public synchronized void failed(boolean shouldShutdown, @Nonnull String reason) {
      this.failureReasons.add(reason);
      // Once set, the flag stays true, so a later failed(false, ...) only adds its reason.
      this.shouldShutdown |= shouldShutdown;
   }

   public synchronized boolean isShouldShutdown() {
      return this.shouldShutdown;
   }

   @Nonnull
   public synchronized List<String> getFailureReasons() {
      // Returns a snapshot copy, so later failures don't change a list the caller already holds.
      return List.copyOf(this.failureReasons);
   }
}
