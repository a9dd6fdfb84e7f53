/*
 * Stores one environment id per block of a section in a flat array indexed by
 * ChunkUtil.indexBlock, saved under the key "Environments". The array may be null, so get,
 * readColumnRuns and clone all handle that case. readColumnRuns compresses one vertical column
 * into runs, written into a ColumnRuns that the caller supplies and can reuse.
 */
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The environment (biome climate) id of every block of one section ({@link ChunkUtil#indexBlock}); all 0 without an
 * array.
 */
public class EnvironmentSection implements Component<ChunkStore> {
   @Nonnull
   public static final BuilderCodec<EnvironmentSection> CODEC = BuilderCodec.builder(EnvironmentSection.class, EnvironmentSection::new)
      .append(new KeyedCodec<>("Environments", Codec.INT_ARRAY), (o, v) -> o.environments = v, o -> o.environments)
      .add()
      .build();
   @Nullable
   private int[] environments;

   public EnvironmentSection() {
   }

   public EnvironmentSection(@Nullable int[] environments) {
      this.environments = environments;
   }

   @Nonnull
   public static ComponentType<ChunkStore, EnvironmentSection> getComponentType() {
      return ChunkStore.ENVIRONMENT_SECTION;
   }

   public int get(int x, int y, int z) {
      // Without an array, every coordinate returns 0 and the coordinates are never checked.
      return this.environments == null ? 0 : this.environments[ChunkUtil.indexBlock(x, y, z)];
   }

   /**
    * Splits column (x, z) bottom to top into runs of one environment id.
    */
   public void readColumnRuns(int x, int z, @Nonnull EnvironmentSection.ColumnRuns runs) {
      // Resetting the count lets one ColumnRuns be reused across columns without clearing its
      // arrays.
      runs.count = 0;

      // The 32 steps match the array size of ColumnRuns, so even a column whose id changes at
      // every y fits, with at most 32 runs.
      for (int y = 0; y < 32; y++) {
         int id = this.get(x, y, z);
         // An id equal to the run below extends that run's top. For example, id 3 for y 0 to 9 and
         // then id 5 for y 10 to 31 give two runs: (maxY 9, id 3) and (maxY 31, id 5).
         if (runs.count > 0 && runs.environmentIds[runs.count - 1] == id) {
            runs.maxY[runs.count - 1] = y;
         } else {
            runs.environmentIds[runs.count] = id;
            runs.maxY[runs.count] = y;
            runs.count++;
         }
      }
   }

   @Nonnull
   @Override
   public EnvironmentSection clone() {
      // The array is cloned so the copy's ids change independently; null stays null.
      return new EnvironmentSection(this.environments == null ? null : this.environments.clone());
   }

   /**
    * Runs of one column: run i spans local y from the previous run's top + 1 up to {@link #getMaxY}.
    */
   public static final class ColumnRuns {
      private final int[] maxY = new int[32];
      private final int[] environmentIds = new int[32];
      /**
       * The number of valid runs; entries past it hold stale values from earlier columns.
       */
      private int count;

      public int getCount() {
         return this.count;
      }

      public int getMaxY(int run) {
         return this.maxY[run];
      }

      public int getEnvironmentId(int run) {
         return this.environmentIds[run];
      }
   }
}
