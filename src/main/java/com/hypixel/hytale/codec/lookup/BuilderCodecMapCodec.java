/*
 * Restricts registration to builder codecs and returns this subclass type so calls can be chained.
 * Both overloads delegate to CodecMapCodec, which stores builder codecs exactly like any other
 * codec.
 */
package com.hypixel.hytale.codec.lookup;

import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

/**
 * A {@link CodecMapCodec} whose subtypes are all builder codecs.
 */
public class BuilderCodecMapCodec<T> extends CodecMapCodec<T> {
   public BuilderCodecMapCodec(@Nonnull String key) {
      super(key);
   }

   @Nonnull
   public BuilderCodecMapCodec<T> register(@Nonnull String id, @Nonnull Class<? extends T> type, @Nonnull BuilderCodec<? extends T> codec) {
      super.register(id, type, codec);
      return this;
   }

   @Nonnull
   public BuilderCodecMapCodec<T> register(@Nonnull Priority priority, @Nonnull String id, @Nonnull Class<? extends T> type, @Nonnull BuilderCodec<? extends T> codec) {
      super.register(priority, id, type, codec);
      return this;
   }
}
