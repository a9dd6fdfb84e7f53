/*
 * Builds a world generator for tests whose chunks come back already finished. generate makes an
 * empty GeneratedBlockChunk, hands it to the Fill with the chunk's x and z, and wraps it in a
 * completed WorkItem, so no worker thread is involved. The factory methods build Fill lambdas that
 * ignore the chunk coordinates, so every chunk gets identical blocks.
 */
package com.hypixel.hytale.server.core.universe.world.worldgen;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.work.WorkItem;

import javax.annotation.Nonnull;

/**
 * Test generator: every column gets the blocks its fill sets, at once.
 */
public record TestWorldGen(@Nonnull TestWorldGen.Fill fill) implements IWorldGen {
   /** Stone (block id 1) at one position of every column. */
   @Nonnull
   public static TestWorldGen stoneAt(int x, int y, int z) {
      return new TestWorldGen((blocks, cx, cz) -> blocks.setBlock(x, y, z, 1));
   }

   /** A floor of the block type at y under every column. */
   @Nonnull
   public static TestWorldGen floor(int y, @Nonnull String blockType) {
      return new TestWorldGen((blocks, cx, cz) -> {
         // The loops cover local x and z from 0 to 31, so the floor is drawn across all 1024
         // columns at height y.
         for (int bx = 0; bx < 32; bx++) {
            for (int bz = 0; bz < 32; bz++) {
               blocks.setBlock(bx, y, bz, BlockType.getAssetMap().getIndex(blockType));
            }
         }
      });
   }

   /**
    * seed and index are ignored: the result depends only on fill and the chunk's x and z.
    */
   @Nonnull
   @Override
   public WorkItem<GeneratedChunk> generate(int seed, long index, int x, int z) {
      GeneratedBlockChunk blocks = new GeneratedBlockChunk();
      this.fill.fill(blocks, x, z);
      return WorkItem.completed(new GeneratedChunk(x, z, blocks));
   }

   @Override
   public WorldGenTimingsCollector getTimings() {
      // No timings are collected, so callers get null here.
      return null;
   }

   @Override
   public Transform[] getSpawnPoints(int seed) {
      // An empty array, so this generator offers no spawn point.
      return new Transform[0];
   }

   /** Sets the blocks of the column at (x, z). */
   public interface Fill {
      void fill(@Nonnull GeneratedBlockChunk blocks, int x, int z);
   }
}
