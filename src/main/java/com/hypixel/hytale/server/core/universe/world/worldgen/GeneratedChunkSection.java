/*
 * Holds one section's block ids in a flat int array of BlockSection.VOLUME entries, addressed
 * through ChunkUtil.indexBlock. toHolder hands a copy of the array to a new BlockSection.
 */
package com.hypixel.hytale.server.core.universe.world.worldgen;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

/**
 * The blocks a generator wrote into one 32-block section of a column.
 */
public class GeneratedChunkSection {
   /**
    * Starts zero-filled, and GeneratedBlockChunk.getHeight treats id 0 as no block.
    */
   private final int[] blocks = new int[BlockSection.VOLUME];

   /**
    * World or local coordinates: only the position inside the section counts.
    */
   public int getBlock(int x, int y, int z) {
      return this.blocks[ChunkUtil.indexBlock(x, y, z)];
   }

   public void setBlock(int x, int y, int z, int blockId) {
      this.blocks[ChunkUtil.indexBlock(x, y, z)] = blockId;
   }

   /**
    * The section as a chunk-store holder with its blocks.
    */
   @Nonnull
   public Holder<ChunkStore> toHolder() {
      Holder<ChunkStore> holder = ChunkStore.REGISTRY.newHolder();
      // clone gives the BlockSection its own array, so later setBlock calls on this object do not
      // change the holder. The two nulls leave BlockSection's other arguments unset.
      holder.putComponent(BlockSection.getComponentType(), new BlockSection(this.blocks.clone(), null, null));
      return holder;
   }
}
