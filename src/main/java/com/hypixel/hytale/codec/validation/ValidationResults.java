/*
 * Collects validation entries during a decode. fail and warn stamp each message with the extra
 * info's current key path, so callers push a key before running a validator and pop it after.
 * hasFailed scans for any failure and getEntries returns a snapshot. logOrThrowValidatorExceptions
 * drains the list, logging the warnings and throwing one exception for all the failures.
 */
package com.hypixel.hytale.codec.validation;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.exception.CodecValidationException;
import com.hypixel.hytale.logger.HytaleLogger;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Failures and warnings recorded while decoding, each with the key path it was recorded at.
 */
public class ValidationResults {
   @Nonnull
   private final ExtraInfo extraInfo;
   @Nonnull
   private final List<ValidationResults.Entry> entries = new ArrayList<>();

   public ValidationResults(@Nonnull ExtraInfo extraInfo) {
      this.extraInfo = extraInfo;
   }

   /**
    * The decode these results belong to; validators of containers push element keys on it.
    */
   @Nonnull
   public ExtraInfo getExtraInfo() {
      return this.extraInfo;
   }

   public void fail(@Nonnull String message) {
      this.add(ValidationResults.Level.FAIL, message);
   }

   public void warn(@Nonnull String message) {
      this.add(ValidationResults.Level.WARNING, message);
   }

   private void add(@Nonnull ValidationResults.Level level, @Nonnull String message) {
      // The key path is read when the entry is made, so an entry recorded inside ArrayValidator
      // keeps the element index after that key is popped.
      this.entries.add(new ValidationResults.Entry(level, this.extraInfo.peekKeyPath(), message));
   }

   public boolean hasFailed() {
      for (ValidationResults.Entry entry : this.entries) {
         if (entry.level() == ValidationResults.Level.FAIL) {
            return true;
         }
      }

      return false;
   }

   @Nonnull
   public List<ValidationResults.Entry> getEntries() {
      // An unmodifiable copy; later fail or warn calls don't show in it.
      return List.copyOf(this.entries);
   }

   /**
    * Logs the warnings, then throws one exception listing every failure. The results are cleared
    * either way, so the same extra info can be used again.
    */
   public void logOrThrowValidatorExceptions(@Nonnull HytaleLogger logger) {
      StringBuilder failures = new StringBuilder();

      for (ValidationResults.Entry entry : this.entries) {
         if (entry.level() == ValidationResults.Level.WARNING) {
            logger.atWarning().log("%s", entry);
         } else {
            // Each failure goes on its own line after the header, in the order it was recorded.
            failures.append('\n').append(entry);
         }
      }

      this.entries.clear();
      if (!failures.isEmpty()) {
         throw new CodecValidationException("Failed validation:" + failures);
      }
   }

   public enum Level {
      FAIL,
      WARNING;
   }

   public record Entry(@Nonnull ValidationResults.Level level, @Nonnull String keyPath, @Nonnull String message) {
      @Nonnull
      @Override
      public String toString() {
         // An entry recorded at the root has an empty path and prints as the bare message.
         return (this.keyPath.isEmpty() ? "" : this.keyPath + ": ") + this.message;
      }
   }
}
