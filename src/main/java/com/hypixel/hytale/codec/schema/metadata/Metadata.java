/*
 * Lets a hint change a schema node in place, as UIEditor and UIDisplayMode do.
 */
package com.hypixel.hytale.codec.schema.metadata;

import com.hypixel.hytale.codec.schema.config.Schema;

import javax.annotation.Nonnull;

/**
 * An editor hint that a codec puts into its schema.
 */
public interface Metadata {
   void modify(@Nonnull Schema schema);
}
