/*
 * Holds a double box as two mutable vectors. The copy constructor makes new vectors, so the copy
 * and the original change independently, and getSize returns a new vector equal to max minus min.
 */
package com.hypixel.hytale.builtin.hytalegenerator.bounds;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Axis-aligned box of doubles with min inclusive and max exclusive on each axis.
 */
public class Bounds3d {
   @Nonnull
   public final Vector3d min;
   @Nonnull
   public final Vector3d max;

   /**
    * Both corners start at the origin, which gives a box of zero size.
    */
   public Bounds3d() {
      this.min = new Vector3d();
      this.max = new Vector3d();
   }

   public Bounds3d(@Nonnull Bounds3d other) {
      this.min = new Vector3d(other.min);
      this.max = new Vector3d(other.max);
   }

   @Nonnull
   public Vector3d getSize() {
      return new Vector3d(this.max).sub(this.min);
   }
}
