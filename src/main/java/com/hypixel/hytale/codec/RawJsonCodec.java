/*
 * Reads values straight from JSON text. Codec extends this and by default goes through a BSON tree
 * instead.
 */
package com.hypixel.hytale.codec;

import com.hypixel.hytale.codec.util.RawJsonReader;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A codec that reads its value straight from JSON text.
 */
public interface RawJsonCodec<T> {
   @Nullable
   T decodeJson(@Nonnull RawJsonReader reader, @Nonnull ExtraInfo extraInfo) throws IOException;
}
