/*
 * Names a fixed set of stop reasons as constants, each pairing a process exit code with an
 * optional message. withMessage makes a new instance, so the shared constants never carry a
 * message.
 */
package com.hypixel.hytale.server.core;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Why the server stops, with the exit code the process ends with and an optional message for the console and the
 * players.
 */
public final class ShutdownReason {
   public static final ShutdownReason SHUTDOWN = new ShutdownReason("SHUTDOWN", 0, null);
   public static final ShutdownReason CRASH = new ShutdownReason("CRASH", 1, null);
   public static final ShutdownReason INVALID_INSTALL_DIR = new ShutdownReason("INVALID_INSTALL_DIR", 3, null);
   public static final ShutdownReason STORAGE_MIGRATION_ERROR = new ShutdownReason("STORAGE_MIGRATION_ERROR", 4, null);
   @Nonnull
   private final String name;
   /**
    * The value the process exits with: 0 for SHUTDOWN, and 1, 3 and 4 for the other constants.
    */
   private final int exitCode;
   @Nullable
   private final Message message;

   private ShutdownReason(@Nonnull String name, int exitCode, @Nullable Message message) {
      this.name = name;
      this.exitCode = exitCode;
      this.message = message;
   }

   public int getExitCode() {
      return this.exitCode;
   }

   @Nullable
   public Message getMessage() {
      return this.message;
   }

   /** The same reason, carrying the given message. */
   @Nonnull
   public ShutdownReason withMessage(@Nonnull Message message) {
      // The copy is a distinct object, so an identity comparison with the constant it came from is
      // false.
      return new ShutdownReason(this.name, this.exitCode, message);
   }

   @Nonnull
   @Override
   public String toString() {
      // Gives, for example, "CRASH(1)".
      return this.name + "(" + this.exitCode + ")";
   }
}
