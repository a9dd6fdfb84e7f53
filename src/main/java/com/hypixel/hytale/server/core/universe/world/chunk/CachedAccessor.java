/*
 * Answers block and fluid reads for a ChunkGrid and remembers the section reference from the last
 * lookup, so a run of reads inside one section costs one grid lookup. Both getters go through
 * sectionAt, which looks the reference up again when the section coordinates change or the cached
 * reference is null or no longer valid. Each getter then reads the matching component from the
 * grid's store. The cache is held in unsynchronized fields.
 */
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.accessor.BlockReader;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads blocks of a chunk grid around one area, keeping the last section it looked up; unloaded sections read as 0.
 */
public class CachedAccessor implements BlockReader {
   @Nonnull
   private final ChunkGrid grid;
   /**
    * Starts at Integer.MIN_VALUE so the first lookup misses, even though sectionY and sectionZ
    * start at 0.
    */
   private int sectionX = Integer.MIN_VALUE;
   private int sectionY;
   private int sectionZ;
   @Nullable
   private Ref<ChunkStore> section;

   public CachedAccessor(@Nonnull ChunkGrid grid) {
      this.grid = grid;
   }

   @Nullable
   private Ref<ChunkStore> sectionAt(int x, int y, int z) {
      int sx = ChunkUtil.chunkCoordinate(x);
      int sy = ChunkUtil.chunkCoordinate(y);
      int sz = ChunkUtil.chunkCoordinate(z);
      // A null reference also forces a new lookup, so an unloaded section is looked up again on
      // every read and is seen as soon as it loads.
      if (sx != this.sectionX || sy != this.sectionY || sz != this.sectionZ || this.section == null || !this.section.isValid()) {
         this.sectionX = sx;
         this.sectionY = sy;
         this.sectionZ = sz;
         this.section = this.grid.getChunkSectionReference(sx, sy, sz);
      }

      return this.section;
   }

   @Override
   public int getBlock(int x, int y, int z) {
      Ref<ChunkStore> ref = this.sectionAt(x, y, z);
      // A section that has a reference but no BlockSection component reads as 0, the same as a
      // missing section.
      BlockSection blocks = ref == null ? null : this.grid.getStore().getComponentConcurrent(ref, BlockSection.getComponentType());
      return blocks == null ? 0 : blocks.get(x, y, z);
   }

   @Override
   public int getFluidId(int x, int y, int z) {
      Ref<ChunkStore> ref = this.sectionAt(x, y, z);
      FluidSection fluids = ref == null ? null : this.grid.getStore().getComponentConcurrent(ref, FluidSection.getComponentType());
      return fluids == null ? 0 : fluids.getFluidId(x, y, z);
   }
}
