/*
 * Carries only a message and so starts unlocated; locate wraps it with the current key path like
 * any other failure.
 */
package com.hypixel.hytale.codec.exception;

import javax.annotation.Nonnull;

/**
 * One or more validators failed; the message lists each failure with its key path.
 */
public class CodecValidationException extends CodecException {
   public CodecValidationException(@Nonnull String message) {
      super(message);
   }
}
