package com.hypixel.hytale.codec;

/**
 * Marks a codec of a plain JSON value (string, number, boolean): its schema is written inline
 * rather than as a shared definition.
 */
public interface PrimitiveCodec {
}
