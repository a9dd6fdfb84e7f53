/*
 * A marker component with no fields. Its codec has no keys, so only its presence on a column
 * carries meaning, and clone simply returns a fresh empty instance.
 */
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

/**
 * The column-wide block entity data of old saves, before block entities were kept per section. Its presence marks a column saved in the old column layout, which is rewritten in the current one.
 */
public class BlockComponentChunk implements Component<ChunkStore> {
   @Nonnull
   public static final BuilderCodec<BlockComponentChunk> CODEC = BuilderCodec.builder(BlockComponentChunk.class, BlockComponentChunk::new).build();

   @Nonnull
   public static ComponentType<ChunkStore, BlockComponentChunk> getComponentType() {
      return ChunkStore.BLOCK_COMPONENT_CHUNK;
   }

   @Nonnull
   @Override
   public BlockComponentChunk clone() {
      return new BlockComponentChunk();
   }
}
