/*
 * Shared helpers for selectors that walk block cells. accessorAt gives a reader backed by the
 * chunk store, and accept reads one cell and reports it if it holds a block. One accessor from
 * accessorAt can serve a whole scan, with accept called for each cell.
 */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.selector;

import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.CachedAccessor;

import javax.annotation.Nonnull;

/**
 * Block reading for selectors that scan the cells of their area.
 */
final class SelectorBlockScan {
   private SelectorBlockScan() {
   }

   /**
    * A reader of the world's blocks for the area around (x, y, z), radius across and height up. The
    * reader looks each section up as cells are read, so the extents only bound what the caller reads.
    */
   @Nonnull
   static CachedAccessor accessorAt(@Nonnull World world, double x, double y, double z, double radius, double height) {
      // Each call makes a new accessor over the world's chunk store, so no cached section carries
      // over from an earlier scan.
      return new CachedAccessor(world.getChunkStore());
   }

   /**
    * Hands the block at the cell to the consumer unless the cell is empty (block id 0).
    */
   static void accept(@Nonnull CachedAccessor accessor, int x, int y, int z, @Nonnull Selector.BlockConsumer consumer) {
      // Each call reads one cell through the accessor, which finds that cell's section itself.
      int blockId = accessor.getBlock(x, y, z);
      if (blockId != 0) {
         consumer.accept(x, y, z, blockId);
      }
   }
}
