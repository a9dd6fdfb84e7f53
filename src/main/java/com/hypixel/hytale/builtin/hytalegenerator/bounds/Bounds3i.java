/*
 * Integer box whose two corner vectors are final references but mutable. The two-corner
 * constructor copies the corners and then corrects them, so min does not exceed max on any axis
 * after construction. contains and isZeroVolume read the half-open range, offset and encompass
 * change this box in place, and clone goes through the correcting constructor.
 */
package com.hypixel.hytale.builtin.hytalegenerator.bounds;

import com.hypixel.hytale.builtin.hytalegenerator.engine.performanceinstruments.MemInstrument;

import javax.annotation.Nonnull;

import org.joml.Vector3i;
import org.joml.Vector3ic;

/**
 * Axis-aligned integer box with min inclusive and max exclusive on each axis. Most operations
 * change this instance and return it for chaining.
 */
public class Bounds3i implements MemInstrument {
   @Nonnull
   public final Vector3i min;
   @Nonnull
   public final Vector3i max;

   /**
    * The default is an empty box at the origin, which encompass treats as nothing.
    */
   public Bounds3i() {
      this.min = new Vector3i();
      this.max = new Vector3i();
   }

   public Bounds3i(@Nonnull Vector3ic min, @Nonnull Vector3ic max) {
      this.min = new Vector3i(min);
      this.max = new Vector3i(max);
      this.correct();
   }

   public boolean contains(int x, int y, int z) {
      // Half-open on each axis. Example: with min x 0 and max x 8, x = 7 is inside and x = 8 is
      // not.
      return x >= this.min.x && y >= this.min.y && z >= this.min.z && x < this.max.x && y < this.max.y && z < this.max.z;
   }

   public boolean contains(@Nonnull Vector3ic position) {
      return this.contains(position.x(), position.y(), position.z());
   }

   public boolean isZeroVolume() {
      // Empty as soon as one axis has no extent, so a flat 8 by 0 by 8 box counts as zero volume.
      return this.min.x >= this.max.x || this.min.y >= this.max.y || this.min.z >= this.max.z;
   }

   @Nonnull
   public Vector3i getSize() {
      // Returns a new vector, so changing it leaves the box as it was.
      return new Vector3i(this.max).sub(this.min);
   }

   @Nonnull
   public Bounds3i offset(int x, int y, int z) {
      this.min.add(x, y, z);
      this.max.add(x, y, z);
      return this;
   }

   @Nonnull
   public Bounds3i offset(@Nonnull Vector3ic vector) {
      return this.offset(vector.x(), vector.y(), vector.z());
   }

   /**
    * Grows this box to cover other. An empty other is ignored and an empty this takes other as it
    * is, so an empty box's position never stretches the union.
    */
   @Nonnull
   public Bounds3i encompass(@Nonnull Bounds3i other) {
      if (other.isZeroVolume()) {
         return this;
      } else if (this.isZeroVolume()) {
         this.min.set(other.min);
         this.max.set(other.max);
         return this;
      } else {
         // Takes the per-axis minimum and maximum. Example: (0,0,0)-(4,4,4) with (2,-1,2)-(6,3,3)
         // gives (0,-1,0)-(6,4,4).
         this.min.min(other.min);
         this.max.max(other.max);
         return this;
      }
   }

   @Nonnull
   @Override
   public Bounds3i clone() {
      return new Bounds3i(this.min, this.max);
   }

   /**
    * Unlike isZeroVolume, equal min and max on an axis still counts as correct.
    */
   public boolean isCorrect() {
      return this.min.x <= this.max.x && this.min.y <= this.max.y && this.min.z <= this.max.z;
   }

   /**
    * Swaps each axis on its own so min is never greater than max.
    */
   public void correct() {
      // The old min is saved first, because min is overwritten before max needs it. Example: min
      // (5,0,0) with max (1,2,2) becomes min (1,0,0) and max (5,2,2).
      Vector3i swap = new Vector3i(this.min);
      this.min.min(this.max);
      this.max.max(swap);
   }

   @Nonnull
   @Override
   public Report getMemoryUsage() {
      // A fixed figure that does not depend on the box's contents.
      return new Report(40L);
   }
}
