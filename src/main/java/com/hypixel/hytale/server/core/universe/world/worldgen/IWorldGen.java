/*
 * Defines the contract for world generators. Chunk generation runs as work items keyed by seed,
 * index and x/z coordinates. A generator can also report optional timing data and spawn points,
 * and can release its resources on shutdown. The cubic variant adds whole-column generation and
 * per-section generation at a y coordinate, the latter given a context for its column. It also
 * predicts surface heights.
 */
package com.hypixel.hytale.server.core.universe.world.worldgen;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.spawn.FitToHeightMapSpawnProvider;
import com.hypixel.hytale.server.core.universe.world.spawn.ISpawnProvider;
import com.hypixel.hytale.server.core.universe.world.spawn.IndividualSpawnProvider;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.work.WorkItem;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface IWorldGen {
   @Nonnull
   WorkItem<GeneratedChunk> generate(int seed, long index, int x, int z);

   @Nullable
   WorldGenTimingsCollector getTimings();

   @Deprecated
   Transform[] getSpawnPoints(int seed);

   @Nonnull
   default ISpawnProvider getDefaultSpawnProvider(int seed) {
      // Calls getSpawnPoints with the same seed, wraps the points in an individual provider, then
      // wraps that in one fitted to the height map.
      return new FitToHeightMapSpawnProvider(new IndividualSpawnProvider(this.getSpawnPoints(seed)));
   }

   default void shutdown() {
   }

   public interface Cubic extends IWorldGen {
      @Nonnull
      WorkItem<Holder<ChunkStore>> generateColumn(int seed, long index, int x, int z);

      @Nonnull
      WorkItem<Holder<ChunkStore>> generate(int seed, int x, int y, int z, @Nonnull GenerationContext context);

      @Nonnull
      int[] predictSurfaceTops(int seed, int x, int z);
   }
}
