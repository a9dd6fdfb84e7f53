/*
 * Tells whether a future's failure was a cancellation by walking its chain of causes.
 */
package com.hypixel.hytale.common.util;

import java.util.concurrent.CancellationException;

import javax.annotation.Nullable;

/**
 * Helpers for the failures that completable futures report.
 */
public final class CompletableFutureUtil {
   private CompletableFutureUtil() {
   }

   /**
    * True when the failure is a cancellation, directly or wrapped (as in a CompletionException).
    */
   public static boolean isCanceled(@Nullable Throwable failure) {
      // Follows getCause until it runs out. A throwable that names itself as its cause ends the
      // walk instead of looping.
      for (Throwable t = failure; t != null; t = t.getCause() == t ? null : t.getCause()) {
         if (t instanceof CancellationException) {
            return true;
         }
      }

      return false;
   }
}
