/*
 * A checked exception for a failed generator build; getTraceMessage flattens its cause chain into
 * one line.
 */
package com.hypixel.hytale.server.core.universe.world.worldgen;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A world generator could not be built.
 */
public class WorldGenLoadException extends Exception {
   public WorldGenLoadException(@Nonnull String message, @Nullable Throwable cause) {
      super(message, cause);
   }

   /**
    * This message and those of its causes, joined with {@code separator}.
    */
   @Nonnull
   public String getTraceMessage(@Nonnull String separator) {
      // String.valueOf turns a null message into the text "null" instead of failing, and append
      // does the same for a cause's message.
      StringBuilder out = new StringBuilder(String.valueOf(this.getMessage()));
      // Follows getCause until it returns null: with two causes and the separator ": ", the result
      // is "top: middle: root".
      for (Throwable cause = this.getCause(); cause != null; cause = cause.getCause()) {
         out.append(separator).append(cause.getMessage());
      }

      return out.toString();
   }
}
