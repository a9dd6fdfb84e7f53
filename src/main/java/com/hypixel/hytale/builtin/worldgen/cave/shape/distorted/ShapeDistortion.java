/*
 * Bundles three optional noises; of() returns the shared DEFAULT instead of a new record when all
 * three are null, so the no-distortion case allocates nothing.
 */
package com.hypixel.hytale.builtin.worldgen.cave.shape.distorted;

import com.hypixel.hytale.procedurallib.property.NoiseProperty;

import javax.annotation.Nullable;

/**
 * Noises that move a distorted shape's width, floor and ceiling; a null noise leaves that part
 * unchanged.
 */
public record ShapeDistortion(@Nullable NoiseProperty width, @Nullable NoiseProperty floor, @Nullable NoiseProperty ceiling) {
   public static final ShapeDistortion DEFAULT = new ShapeDistortion(null, null, null);

   public static ShapeDistortion of(@Nullable NoiseProperty width, @Nullable NoiseProperty floor, @Nullable NoiseProperty ceiling) {
      return width == null && floor == null && ceiling == null ? DEFAULT : new ShapeDistortion(width, floor, ceiling);
   }
}
