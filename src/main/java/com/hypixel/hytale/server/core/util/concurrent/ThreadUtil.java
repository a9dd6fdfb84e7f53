/*
 * Builds ThreadFactory instances whose threads are daemons, so they do not keep the JVM running.
 */
package com.hypixel.hytale.server.core.util.concurrent;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * Thread factories.
 */
public final class ThreadUtil {
   private ThreadUtil() {
   }

   /**
    * Daemon threads named {@code name-1}, {@code name-2}, ...
    */
   @Nonnull
   public static ThreadFactory daemon(@Nonnull String name) {
      // Each factory has its own counter, so two factories given the same name both start at
      // name-1.
      AtomicInteger count = new AtomicInteger();
      return runnable -> {
         Thread thread = new Thread(runnable, name + "-" + count.incrementAndGet());
         // setDaemon must be called before the thread is started, which is why it happens before
         // the thread is returned.
         thread.setDaemon(true);
         return thread;
      };
   }
}
