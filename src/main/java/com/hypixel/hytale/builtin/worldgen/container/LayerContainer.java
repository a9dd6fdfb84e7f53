/*
 * Fills one terrain column in three passes, each able to overwrite the one before. The default
 * block goes from 0 up to the surface, then static layers fill between noise-chosen absolute
 * heights, then dynamic layers fill downward from a noise-chosen depth under the surface. Each
 * layer draws from its first active entry only, and every write goes through the caller's
 * BlockSetter.
 */
package com.hypixel.hytale.builtin.worldgen.container;

import com.hypixel.hytale.builtin.worldgen.util.NoiseBlockArray;
import com.hypixel.hytale.procedurallib.condition.ICoordinateCondition;
import com.hypixel.hytale.procedurallib.supplier.DoubleRangeNoiseSupplier;

import javax.annotation.Nonnull;

/**
 * The blocks of a biome's solid terrain: the default block everywhere, overwritten by static
 * layers (between absolute heights) and dynamic layers (downward from the terrain surface).
 *
 * @param environment environment index, Integer.MIN_VALUE for none
 */
public record LayerContainer(int defaultBlock, int environment, @Nonnull StaticLayer[] staticLayers, @Nonnull DynamicLayer[] dynamicLayers) {
   /**
    * Fills the terrain column below and including surfaceY with the layers' blocks.
    */
   public void fillColumn(int seed, int x, int z, int surfaceY, @Nonnull BlockSetter setter) {
      // A surfaceY below 0 leaves the column untouched in every pass.
      for (int y = 0; y <= surfaceY; y++) {
         setter.set(y, this.defaultBlock);
      }

      // Static layers run in array order, so a later layer overwrites an earlier one where their
      // ranges overlap. Dynamic layers run after all of them and win over both.
      for (StaticLayer layer : this.staticLayers) {
         if (layer.mapCondition().eval(seed, x, z)) {
            StaticLayerEntry entry = firstActive(layer.entries(), seed, x, z);
            if (entry != null) {
               // Heights are floored, min is raised to 0 and max is capped at surfaceY. For
               // example, min 3.7, max 10.2 and surface 8 fill heights 3 through 8.
               int min = (int)Math.floor(entry.min().get(seed, x, z));
               int max = Math.min(surfaceY, (int)Math.floor(entry.max().get(seed, x, z)));
               fillUp(entry.blocks(), seed, x, z, Math.max(0, min), max, setter);
            }
         }
      }

      for (DynamicLayer layer : this.dynamicLayers) {
         if (layer.mapCondition().eval(seed, x, z)) {
            DynamicLayerEntry entry = firstActive(layer.entries(), seed, x, z);
            if (entry != null) {
               // An offset of 2.6 floors to 2, so the layer starts two blocks below the surface. A
               // negative offset would start above the surface, and the Math.min below caps it at
               // surfaceY.
               int top = surfaceY - (int)Math.floor(layer.offset().get(seed, x, z));
               fillDown(entry.blocks(), seed, x, z, Math.min(top, surfaceY), setter);
            }
         }
      }
   }

   /**
    * Returns null when no entry's map condition holds, and the caller then skips the whole layer.
    */
   private static <E extends Entry> E firstActive(@Nonnull E[] entries, int seed, int x, int z) {
      for (E entry : entries) {
         if (entry.mapCondition().eval(seed, x, z)) {
            return entry;
         }
      }

      return null;
   }

   private static void fillUp(@Nonnull NoiseBlockArray blocks, int seed, int x, int z, int from, int to, @Nonnull BlockSetter setter) {
      int y = from;

      for (NoiseBlockArray.Entry entry : blocks.entries()) {
         // Each run repeats its block getRepetitions times, and a count of 0 or less skips the
         // run. Writing stops at the to height even in the middle of a run, and heights past the
         // last run keep what they had.
         for (int i = entry.getRepetitions(seed, x, z); i > 0 && y <= to; i--) {
            setter.set(y++, entry.block().blockId());
         }
      }
   }

   private static void fillDown(@Nonnull NoiseBlockArray blocks, int seed, int x, int z, int from, @Nonnull BlockSetter setter) {
      int y = from;

      for (NoiseBlockArray.Entry entry : blocks.entries()) {
         // Mirrors fillUp going downward. The check comes before each write, so height 0 is the
         // last one written.
         for (int i = entry.getRepetitions(seed, x, z); i > 0 && y >= 0; i--) {
            setter.set(y--, entry.block().blockId());
         }
      }
   }

   @FunctionalInterface
   public interface BlockSetter {
      void set(int y, int blockId);
   }

   /**
    * Lets firstActive read the map condition of both static and dynamic entries.
    */
   interface Entry {
      ICoordinateCondition mapCondition();
   }

   /**
    * @param environment environment index, Integer.MIN_VALUE for none
    */
   public record StaticLayer(@Nonnull StaticLayerEntry[] entries, @Nonnull ICoordinateCondition mapCondition, int environment) {
   }

   public record StaticLayerEntry(
      @Nonnull NoiseBlockArray blocks, @Nonnull ICoordinateCondition mapCondition, @Nonnull DoubleRangeNoiseSupplier min, @Nonnull DoubleRangeNoiseSupplier max
   ) implements Entry {
   }

   /**
    * @param offset how far below the surface the layer starts
    */
   public record DynamicLayer(
      @Nonnull DynamicLayerEntry[] entries, @Nonnull ICoordinateCondition mapCondition, int environment, @Nonnull DoubleRangeNoiseSupplier offset
   ) {
   }

   public record DynamicLayerEntry(@Nonnull NoiseBlockArray blocks, @Nonnull ICoordinateCondition mapCondition) implements Entry {
   }
}
