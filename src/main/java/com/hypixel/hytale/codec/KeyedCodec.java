/*
 * Pairs a child codec with its document key and a required flag. BuilderCodec uses the key to
 * route document entries to fields and the flag to report a missing key; the two-argument
 * constructor makes the key optional.
 */
package com.hypixel.hytale.codec;

import javax.annotation.Nonnull;

/**
 * A codec bound to the key it is stored under in a document, and whether that key must be present.
 */
public class KeyedCodec<T> {
   @Nonnull
   private final String key;
   @Nonnull
   private final Codec<T> codec;
   private final boolean required;

   public KeyedCodec(@Nonnull String key, @Nonnull Codec<T> codec) {
      this(key, codec, false);
   }

   public KeyedCodec(@Nonnull String key, @Nonnull Codec<T> codec, boolean required) {
      this.key = key;
      this.codec = codec;
      this.required = required;
   }

   @Nonnull
   public String getKey() {
      return this.key;
   }

   @Nonnull
   public Codec<T> getChildCodec() {
      return this.codec;
   }

   public boolean isRequired() {
      return this.required;
   }
}
