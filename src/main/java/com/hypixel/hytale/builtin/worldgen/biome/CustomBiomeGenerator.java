/*
 * Decides for each column whether a custom biome replaces the tile biome, by combining a biome-id
 * mask with a noise threshold.
 */
package com.hypixel.hytale.builtin.worldgen.biome;

import com.hypixel.hytale.procedurallib.condition.IDoubleThreshold;
import com.hypixel.hytale.procedurallib.condition.IIntCondition;
import com.hypixel.hytale.procedurallib.property.NoiseProperty;

import javax.annotation.Nonnull;

/**
 * Where a custom biome appears: over the tile biomes its mask accepts, where the noise passes the
 * threshold. Higher priorities are tried first.
 */
public record CustomBiomeGenerator(@Nonnull NoiseProperty noise, @Nonnull IDoubleThreshold threshold, @Nonnull IIntCondition biomeMask, int priority) {
   public int getPriority() {
      return this.priority;
   }

   public boolean isValid(int seed, int x, int z, int tileBiomeId) {
      // The mask is tested first, so the noise is sampled only over tiles the mask accepts.
      return this.biomeMask.eval(tileBiomeId) && this.threshold.eval(this.noise.get(seed, x, z));
   }
}
