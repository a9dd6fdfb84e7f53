/*
 * Values a WorldChunk keeps in its Flags set and tests with is.
 */
package com.hypixel.hytale.server.core.universe.world.chunk;

/**
 * State flags of a chunk column.
 */
public enum ChunkFlag {
   NEWLY_GENERATED,
   ON_DISK,
   NEEDS_FORMAT_REWRITE;
}
