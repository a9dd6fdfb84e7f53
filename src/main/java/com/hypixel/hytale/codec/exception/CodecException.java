/*
 * An unchecked exception with two states. The public constructors create unlocated exceptions
 * whose key path is null, and locate creates located ones that carry the path. Collection codecs
 * catch failures at every nesting level and call locate. Because an exception that is already
 * located passes through unchanged, the innermost level wins and the message names the deepest
 * key.
 */
package com.hypixel.hytale.codec.exception;

import com.hypixel.hytale.codec.ExtraInfo;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A value could not be decoded or encoded. Once located, the message names the key path of the
 * value, for example {@code Failed to decode 'Foo.Bar[2]': Expected a number but found STRING}.
 */
public class CodecException extends RuntimeException {
   @Nullable
   private final String keyPath;

   public CodecException(@Nonnull String message) {
      super(message);
      this.keyPath = null;
   }

   public CodecException(@Nonnull String message, @Nullable Throwable cause) {
      super(message, cause);
      this.keyPath = null;
   }

   private CodecException(@Nonnull String keyPath, @Nonnull String message, @Nonnull Throwable cause) {
      super(message, cause);
      this.keyPath = keyPath;
   }

   /**
    * The key path the failure happened at, or null if it has not been located yet.
    */
   @Nullable
   public String getKeyPath() {
      return this.keyPath;
   }

   /**
    * Attaches the current key path to a failure, unless a deeper codec already did.
    */
   @Nonnull
   public static RuntimeException locate(@Nonnull ExtraInfo extraInfo, @Nonnull RuntimeException e) {
      // Outer levels return the located exception as it is, so a failure at Foo.Bar[2] is reported
      // once and not wrapped again at Foo.Bar and Foo.
      if (e instanceof CodecException codecException && codecException.keyPath != null) {
         return e;
      }

      // Callers invoke this from a catch block, before their finally pops the key, so the path
      // still includes the failing key.
      String path = extraInfo.peekKeyPath();
      // Any RuntimeException is wrapped here, not only CodecException, and the original is kept as
      // the cause.
      return new CodecException(path, "Failed to decode '" + path + "': " + e.getMessage(), e);
   }
}
