/*
 * Signals an I/O failure during chunk storage migration and carries a Reason naming the kind of
 * failure.
 */
package com.hypixel.hytale.server.core.universe.world.storage.provider;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ChunkStorageMigrationException extends IOException {
   @Nonnull
   private final ChunkStorageMigrationException.Reason reason;

   public ChunkStorageMigrationException(@Nonnull ChunkStorageMigrationException.Reason reason, @Nonnull String message, @Nullable Throwable cause) {
      super(message, cause);
      this.reason = reason;
   }

   @Nonnull
   public ChunkStorageMigrationException.Reason getReason() {
      return this.reason;
   }

   /**
    * Kinds of migration failure: backup, read, unsupported, or write.
    */
   public static enum Reason {
      BACKUP,
      READ,
      UNSUPPORTED,
      WRITE;

      private Reason() {
      }
   }
}
