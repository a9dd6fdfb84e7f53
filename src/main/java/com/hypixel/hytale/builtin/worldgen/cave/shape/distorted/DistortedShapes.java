/*
 * Keeps two shape factories and a case-sensitive name lookup that returns null for an unknown
 * name. Both treat width and height as half-extents across the axis: with width 4 and height 2,
 * point (2, 1) gives 2²/4² + 1²/2² = 0.5, which is inside.
 */
package com.hypixel.hytale.builtin.worldgen.cave.shape.distorted;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The distorted shapes by name: "Pipe" (an elliptic tube, the default) and "Ellipsoid".
 */
public final class DistortedShapes {
   private static final DistortedShape.Factory PIPE = (width, height, length) -> (x, y, z) -> z >= 0.0
      && z <= length
      && x * x / (width * width) + y * y / (height * height) <= 1.0;
   /**
    * Centres the ellipsoid at length/2 with half-length length/2 along z, since
    * dz·dz·4/(length·length) equals (dz/(length/2))².
    */
   private static final DistortedShape.Factory ELLIPSOID = (width, height, length) -> (x, y, z) -> {
      double dz = z - length / 2.0;
      return x * x / (width * width) + y * y / (height * height) + dz * dz * 4.0 / (length * length) <= 1.0;
   };
   private static final Map<String, DistortedShape.Factory> BY_NAME = Map.of("Pipe", PIPE, "Ellipsoid", ELLIPSOID);

   private DistortedShapes() {
   }

   @Nonnull
   public static DistortedShape.Factory getDefault() {
      return PIPE;
   }

   @Nullable
   public static DistortedShape.Factory getByName(@Nonnull String name) {
      return BY_NAME.get(name);
   }
}
