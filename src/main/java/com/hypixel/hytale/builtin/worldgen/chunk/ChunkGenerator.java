/*
 * Builds chunks and also serves as the world's map provider. generate wraps generateChunk in a
 * work item that goes through callBound, which checks the shutdown flag, when the item runs. For
 * each column, generateChunk looks up the biome through the zone pattern and scans down for the
 * surface. It then lets the biome's layer container fill the column and places at most one cover
 * block. The zone provider and the shutdown flag are the only state shared between calls.
 */
package com.hypixel.hytale.builtin.worldgen.chunk;

import com.hypixel.hytale.builtin.worldgen.biome.Biome;
import com.hypixel.hytale.builtin.worldgen.container.CoverContainer;
import com.hypixel.hytale.builtin.worldgen.zone.ZoneGeneratorResult;
import com.hypixel.hytale.builtin.worldgen.zone.ZonePatternGenerator;
import com.hypixel.hytale.builtin.worldgen.zone.ZonePatternProvider;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.util.FastRandom;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedBlockChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.GeneratedChunk;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenTimingsCollector;
import com.hypixel.hytale.server.core.universe.world.worldmap.IWorldMap;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapSettings;
import com.hypixel.hytale.server.core.universe.world.worldmap.provider.IWorldMapProvider;
import com.hypixel.hytale.server.core.universe.world.worldmap.provider.chunk.ChunkWorldMap;
import com.hypixel.hytale.server.core.work.WorkItem;

import java.util.function.Supplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * The asset-backed chunk generator. For each column it finds the zone and the biome, raises the
 * terrain where the biome's height threshold exceeds its heightmap noise, fills it with the
 * biome's layers and places the biome's covers on top. Its world map is drawn from the loaded chunks.
 */
public class ChunkGenerator implements IWorldGen, IWorldMapProvider {
   /** Height of a generated column in blocks. */
   public static final int HEIGHT = GeneratedBlockChunk.SECTIONS * 32;
   /**
    * The only source of zones and biomes; every column goes through it via getBiome.
    */
   @Nonnull
   private final ZonePatternProvider zonePatternProvider;
   /**
    * volatile, so a shutdown set on one thread is seen by work items running on others; once true
    * it is never reset.
    */
   private volatile boolean shutdown;

   public ChunkGenerator(@Nonnull ZonePatternProvider zonePatternProvider) {
      this.zonePatternProvider = zonePatternProvider;
   }

   @Nonnull
   public ZonePatternProvider getZonePatternProvider() {
      return this.zonePatternProvider;
   }

   /**
    * The zone layout is the same for every seed; the seed is passed on to its lookups.
    */
   @Nonnull
   public ZonePatternGenerator getZonePatternGenerator(int seed) {
      return this.zonePatternProvider.getGenerator();
   }

   /**
    * Runs a task that reads this generator, refusing once the generator was shut down.
    */
   public <T> T callBound(@Nonnull Supplier<T> task) {
      // Checked once before the task starts; a task already past this point runs to the end even
      // if shutdown is set meanwhile.
      if (this.shutdown) {
         throw new IllegalStateException("The chunk generator was shut down");
      }

      return task.get();
   }

   @Nonnull
   public Biome getBiome(int seed, int x, int z) {
      ZoneGeneratorResult zone = this.getZonePatternGenerator(seed).generate(seed, x, z);
      return zone.getZone().biomePatternGenerator().generateBiomeAt(zone, seed, x, z);
   }

   /**
    * The top solid block of the column, or -1 when it has none.
    */
   public int getSurfaceHeight(@Nonnull Biome biome, int seed, int x, int z) {
      // Scans from the top down and stops at the first solid block, so it costs one isSolid call
      // per empty row above the surface, up to HEIGHT calls for a column with no solid block.
      for (int y = HEIGHT - 1; y >= 0; y--) {
         if (biome.isSolid(seed, x, z, y)) {
            return y;
         }
      }

      return -1;
   }

   @Nonnull
   @Override
   public WorkItem<GeneratedChunk> generate(int seed, long index, int x, int z) {
      return new WorkItem<>() {
         @Override
         protected GeneratedChunk run() {
            // The shutdown check happens when the work item runs, not when generate is called, so
            // items created before shutdown throw IllegalStateException once they start.
            return ChunkGenerator.this.callBound(() -> ChunkGenerator.this.generateChunk(seed, x, z));
         }
      };
   }

   @Nonnull
   public GeneratedChunk generateChunk(int seed, int chunkX, int chunkZ) {
      GeneratedBlockChunk blocks = new GeneratedBlockChunk();

      // World coordinates come from the chunk position and the local 0..31 offset; each column
      // gets its own biome lookup and surface scan.
      for (int localX = 0; localX < 32; localX++) {
         for (int localZ = 0; localZ < 32; localZ++) {
            int x = ChunkUtil.worldCoordFromLocalCoord(chunkX, localX);
            int z = ChunkUtil.worldCoordFromLocalCoord(chunkZ, localZ);
            Biome biome = this.getBiome(seed, x, z);
            int surface = this.getSurfaceHeight(biome, seed, x, z);
            // Copies of the loop counters: localX and localZ change every iteration, so the lambda
            // below cannot capture them directly.
            int column = localX;
            int row = localZ;
            // Layers are written before the cover, because placeCover reads back the surface block
            // the layers left.
            biome.getLayerContainer().fillColumn(seed, x, z, surface, (y, blockId) -> blocks.setBlock(column, y, row, blockId));
            // Needs a surface and at least one row above it; with surface -1, or with the surface
            // on the top row, there is nowhere to put a cover.
            if (surface >= 0 && surface + 1 < HEIGHT) {
               placeCover(biome.getCoverContainer(), blocks, seed, x, z, column, surface, row);
            }
         }
      }

      return new GeneratedChunk(chunkX, chunkZ, blocks);
   }

   /**
    * The first cover entry whose conditions hold on the surface block puts one of its blocks above
    * it.
    */
   private static void placeCover(@Nonnull CoverContainer covers, @Nonnull GeneratedBlockChunk blocks, int seed, int x, int z, int localX, int surface, int localZ) {
      // Reads back the block the layer fill just wrote at the surface; parentCondition tests this
      // block.
      int ground = blocks.getSection(surface).getBlock(localX, surface, localZ);
      // Seeded from the seed and the column, so the same column always draws the same numbers;
      // draws are used entry by entry in order, so reordering entries or conditions changes which
      // cover this column gets.
      FastRandom random = new FastRandom((long)seed * 31L + ((long)x << 32 ^ z));

      for (CoverContainer.CoverContainerEntry entry : covers.entries()) {
         // The && chain short-circuits, so the density draw only happens for entries whose map
         // condition holds; with density 0.3 the entry passes when the draw is under 0.3, about
         // 30% of the time.
         if (entry.mapCondition().eval(seed, x, z)
            && random.nextDouble() < entry.density()
            && entry.parentCondition().eval(ground, 0)
            && entry.heightCondition().eval(seed, x, surface + 1, z, random)) {
            CoverContainer.CoverContainerEntry.CoverContainerEntryPart part = entry.parts().get(random);
            // The offset is added to the row above the surface: with surface 100 and offset -1 the
            // cover replaces the surface block at 100. A target outside 0..HEIGHT-1 is dropped.
            if (part != null && surface + 1 + part.offset() >= 0 && surface + 1 + part.offset() < HEIGHT) {
               blocks.setBlock(localX, surface + 1 + part.offset(), localZ, part.entry().blockId());
            }

            // Returns after the first entry whose conditions hold, even if it placed nothing, so
            // later entries are never tried for this column.
            return;
         }
      }
   }

   @Nullable
   @Override
   public WorldGenTimingsCollector getTimings() {
      return null;
   }

   /**
    * One spawn point, above the terrain at the origin.
    */
   @Deprecated
   @Override
   public Transform[] getSpawnPoints(int seed) {
      // A column with no solid block gives surface -1 and so a spawn at y 0; surface 64 gives y
      // 65, with the 0.5 offsets centring it on the block.
      int surface = this.getSurfaceHeight(this.getBiome(seed, 0, 0), seed, 0, 0);
      return new Transform[]{new Transform(new Vector3d(0.5, surface + 1, 0.5), new Rotation3f())};
   }

   @Nonnull
   @Override
   public IWorldMap getGenerator(@Nullable World world) {
      // Ignores the world argument and builds a new map object on every call.
      return new ChunkWorldMap(new WorldMapSettings(true, 1.0F));
   }

   @Override
   public void shutdown() {
      // Only sets the flag: running work is not interrupted, but callBound refuses every task
      // started afterwards.
      this.shutdown = true;
   }
}
