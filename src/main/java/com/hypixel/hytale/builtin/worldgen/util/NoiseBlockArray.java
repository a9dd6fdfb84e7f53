/*
 * Lists runs of blocks whose lengths vary from column to column with noise.
 */
package com.hypixel.hytale.builtin.worldgen.util;

import com.hypixel.hytale.procedurallib.property.NoiseProperty;
import com.hypixel.hytale.procedurallib.supplier.IDoubleRange;

import javax.annotation.Nonnull;

/**
 * An ordered run of blocks, each repeated a number of times chosen per column by its repeat noise
 * from its repeat range. Layers stack these runs from their start height.
 */
public record NoiseBlockArray(@Nonnull Entry[] entries) {
   public static final NoiseBlockArray EMPTY = new NoiseBlockArray(new Entry[0]);

   /**
    * @param key the authored block key, kept for diagnostics
    */
   public record Entry(@Nonnull String key, @Nonnull BlockFluidEntry block, @Nonnull IDoubleRange repeat, @Nonnull NoiseProperty repeatNoise) {
      public int getRepetitions(int seed, double x, double z) {
         // Maps the noise value through the repeat range and rounds it: 2.5 becomes 3 and 2.4
         // becomes 2. A count of 0 or less makes the layer fill skip this block.
         return (int)Math.round(this.repeat.getValue(this.repeatNoise.get(seed, x, z)));
      }
   }
}
