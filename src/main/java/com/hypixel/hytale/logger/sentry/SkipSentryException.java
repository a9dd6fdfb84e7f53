/*
 * An unchecked exception that only carries a cause and an optional message, with no behaviour
 * beyond RuntimeException's.
 */
package com.hypixel.hytale.logger.sentry;

import javax.annotation.Nullable;

/**
 * Wraps a failure that is logged but must not be sent to error reporting.
 */
public class SkipSentryException extends RuntimeException {
   public SkipSentryException(@Nullable Throwable cause) {
      super(cause);
   }

   public SkipSentryException(@Nullable String message, @Nullable Throwable cause) {
      super(message, cause);
   }
}
