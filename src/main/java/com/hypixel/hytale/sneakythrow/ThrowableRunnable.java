/*
 * Lets a Runnable body throw checked exceptions, which run() rethrows without wrapping.
 */
package com.hypixel.hytale.sneakythrow;

@FunctionalInterface
public interface ThrowableRunnable<E extends Throwable> extends Runnable {
   void runNow() throws E;

   default void run() {
      try {
         this.runNow();
      } catch (Throwable e) {
         throw SneakyThrow.sneakyThrow(e);
      }
   }
}
