/*
 * Pattern whose test returns the constructor's value for every context. INSTANCE_FALSE is a shared
 * pattern that is always false.
 */
package com.hypixel.hytale.builtin.hytalegenerator.patterns;

import com.hypixel.hytale.builtin.hytalegenerator.bounds.Bounds3i;

import javax.annotation.Nonnull;

/**
 * Gives the same answer everywhere without reading any voxel, so its bounds are empty.
 */
public class ConstantPattern extends Pattern {
   @Nonnull
   public static final ConstantPattern INSTANCE_FALSE = new ConstantPattern(false);
   private final boolean value;

   public ConstantPattern(boolean value) {
      this.value = value;
   }

   @Override
   public boolean test(@Nonnull Pattern.Context context) {
      return this.value;
   }

   @Nonnull
   @Override
   public Bounds3i getBounds_voxelGrid() {
      // A new empty box on every call, so a caller that offsets or encompasses it cannot change
      // other callers' bounds. encompass ignores it.
      return new Bounds3i();
   }
}
