/*
 * Bounds2i is a mutable integer rectangle whose min corner is inclusive and whose max corner is
 * exclusive, so a cell at (x, y) is inside when min <= (x, y) < max on both axes. Most operations
 * change the instance in place and return it for chaining, so callers who need the old value must
 * clone first. Several methods call correct so that min stays at or below max on each axis. An
 * empty rectangle (isZeroVolume) is handled specially by encompass, stack, stackOrAssign and the
 * flips.
 */
package com.hypixel.hytale.builtin.hytalegenerator.bounds;

import com.hypixel.hytale.builtin.hytalegenerator.engine.performanceinstruments.MemInstrument;
import com.hypixel.hytale.builtin.hytalegenerator.math.Calculator;
import com.hypixel.hytale.math.vector.Vector2iUtil;

import javax.annotation.Nonnull;

import org.joml.Vector2d;
import org.joml.Vector2i;
import org.joml.Vector2ic;

public class Bounds2i implements MemInstrument {
   @Nonnull
   public static final Bounds2i ZERO = new Bounds2i();
   @Nonnull
   public final Vector2i min;
   @Nonnull
   public final Vector2i max;

   public Bounds2i() {
      this(Vector2iUtil.ZERO, Vector2iUtil.ZERO);
   }

   /**
    * Unlike the vector constructor, this one does not call correct, so the corners are kept
    * exactly as given.
    */
   public Bounds2i(int minX, int minY, int maxX, int maxY) {
      this.min = new Vector2i(minX, minY);
      this.max = new Vector2i(maxX, maxY);
   }

   public Bounds2i(@Nonnull Bounds2i other) {
      this.min = new Vector2i(other.min);
      this.max = new Vector2i(other.max);
   }

   public Bounds2i(@Nonnull Vector2ic min, @Nonnull Vector2ic max) {
      this.min = new Vector2i(min);
      this.max = new Vector2i(max);
      this.correct();
   }

   @Nonnull
   public static Bounds2i fromXz(@Nonnull Bounds3i bounds3i) {
      // The 3D y axis is dropped; the 3D z axis becomes this rectangle's y axis.
      Vector2i min = new Vector2i(bounds3i.min.x, bounds3i.min.z);
      Vector2i max = new Vector2i(bounds3i.max.x, bounds3i.max.z);
      return new Bounds2i(min, max);
   }

   public boolean contains(int x, int y) {
      return x >= this.min.x && y >= this.min.y && x < this.max.x && y < this.max.y;
   }

   /**
    * The test is half-open, so a fractional point such as (3.9, 0) lies inside a (0,0)-(4,4)
    * rectangle but (4.0, 0) does not.
    */
   public boolean contains(double x, double y) {
      return x >= this.min.x && y >= this.min.y && x < this.max.x && y < this.max.y;
   }

   public boolean contains(@Nonnull Vector2i position) {
      return position.x >= this.min.x && position.y >= this.min.y && position.x < this.max.x && position.y < this.max.y;
   }

   public boolean contains(@Nonnull Vector2d position) {
      return position.x >= this.min.x && position.y >= this.min.y && position.x < this.max.x && position.y < this.max.y;
   }

   public boolean contains(@Nonnull Bounds2i other) {
      // The max corners are compared with <= because both are exclusive, so a rectangle contains a
      // copy of itself.
      return other.min.x >= this.min.x && other.min.y >= this.min.y && other.max.x <= this.max.x && other.max.y <= this.max.y;
   }

   public boolean intersects(@Nonnull Bounds2i other) {
      // The comparisons are strict, so rectangles that only share an edge, such as (0,0)-(2,2) and
      // (2,0)-(4,2), do not intersect.
      return this.min.x < other.max.x && this.min.y < other.max.y && this.max.x > other.min.x && this.max.y > other.min.y;
   }

   public boolean isZeroVolume() {
      // This is true when either axis has a size of zero or less.
      return this.min.x >= this.max.x || this.min.y >= this.max.y;
   }

   @Nonnull
   public Vector2i getSize() {
      return new Vector2i(this.max).sub(this.min);
   }

   public double maxRangeOrthogonal() {
      // This returns the largest absolute corner coordinate, for example 7 for (-7,2)-(3,5).
      return Calculator.max(new int[]{Math.abs(this.min.x), Math.abs(this.min.y), Math.abs(this.max.x), Math.abs(this.max.y)});
   }

   @Nonnull
   public Bounds2i assign(@Nonnull Bounds2i other) {
      this.min.set(other.min);
      this.max.set(other.max);
      this.correct();
      return this;
   }

   @Nonnull
   public Bounds2i assign(@Nonnull Vector2i min, @Nonnull Vector2i max) {
      this.min.set(min);
      this.max.set(max);
      this.correct();
      return this;
   }

   @Nonnull
   public Bounds2i offset(int x, int y) {
      this.min.add(x, y);
      this.max.add(x, y);
      return this;
   }

   @Nonnull
   public Bounds2i offset(@Nonnull Vector2i vector) {
      this.min.add(vector);
      this.max.add(vector);
      return this;
   }

   @Nonnull
   public Bounds2i offsetOpposite(@Nonnull Vector2i vector) {
      this.min.sub(vector);
      this.max.sub(vector);
      return this;
   }

   @Nonnull
   public Bounds2i intersect(@Nonnull Bounds2i other) {
      // Without overlap the result collapses to the empty rectangle at the origin, not to an empty
      // rectangle near either input.
      if (!this.intersects(other)) {
         this.min.set(Vector2iUtil.ZERO);
         this.max.set(Vector2iUtil.ZERO);
         return this;
      } else {
         int intersectMinX = Math.max(this.min.x, other.min.x);
         int intersectMinY = Math.max(this.min.y, other.min.y);
         this.min.set(intersectMinX, intersectMinY);
         int intersectMaxX = Math.min(this.max.x, other.max.x);
         int intersectMaxY = Math.min(this.max.y, other.max.y);
         this.max.set(intersectMaxX, intersectMaxY);
         return this;
      }
   }

   @Nonnull
   public Bounds2i encompass(@Nonnull Bounds2i other) {
      // An empty argument adds nothing, and an empty receiver is replaced outright, so its stale
      // corners never stretch the result.
      if (other.isZeroVolume()) {
         return this;
      } else if (this.isZeroVolume()) {
         this.min.set(other.min);
         this.max.set(other.max);
         return this;
      } else {
         int encompassingMinX = Math.min(this.min.x, other.min.x);
         int encompassingMinY = Math.min(this.min.y, other.min.y);
         this.min.set(encompassingMinX, encompassingMinY);
         int encompassingMaxX = Math.max(this.max.x, other.max.x);
         int encompassingMaxY = Math.max(this.max.y, other.max.y);
         this.max.set(encompassingMaxX, encompassingMaxY);
         return this;
      }
   }

   @Nonnull
   public Bounds2i encompass(@Nonnull Vector2ic position) {
      // A point is treated as the single cell from the point to the point plus one: encompassing
      // (5,2) into an empty rectangle gives (5,2)-(6,3).
      if (this.isZeroVolume()) {
         this.min.set(position);
         this.max.set(this.min).add(Vector2iUtil.ALL_ONES);
         return this;
      } else {
         int encompassingMinX = Math.min(this.min.x, position.x());
         int encompassingMinY = Math.min(this.min.y, position.y());
         this.min.set(encompassingMinX, encompassingMinY);
         int encompassingMaxX = Math.max(this.max.x, position.x() + 1);
         int encompassingMaxY = Math.max(this.max.y, position.y() + 1);
         this.max.set(encompassingMaxX, encompassingMaxY);
         return this;
      }
   }

   /**
    * This grows the receiver so that other fits when placed at its first cell (min) or its last
    * cell (max minus one). For (0,0)-(4,4) stacked with (-1,-1)-(2,2), the first stamp is
    * (-1,-1)-(2,2) and the second is (2,2)-(5,5), so the result is (-1,-1)-(5,5).
    */
   @Nonnull
   public Bounds2i stack(@Nonnull Bounds2i other) {
      if (!this.isZeroVolume() && !other.isZeroVolume()) {
         // max is copied before the first encompass so that the second stamp uses the original
         // last cell rather than the grown one.
         Vector2i initialMax = new Vector2i(this.max);
         Bounds2i stamp = other.clone();
         stamp.offset(this.min);
         this.encompass(stamp);
         stamp = other.clone();
         stamp.offset(new Vector2i(initialMax).sub(Vector2iUtil.ALL_ONES));
         this.encompass(stamp);
         return this;
      } else {
         return this;
      }
   }

   @Nonnull
   public Bounds2i stackOrAssign(@Nonnull Bounds2i other) {
      if (this.isZeroVolume()) {
         this.assign(other);
      } else {
         this.stack(other);
      }

      return this;
   }

   @Nonnull
   public Bounds2i expand(int distance) {
      // Correcting first ensures a negative distance shrinks the rectangle. For (0,0)-(4,4) and a
      // distance of -3, the corners pass each other at (3,3)-(1,1), and the second correct turns
      // this into (1,1)-(3,3).
      this.correct();
      this.min.add(-distance, -distance);
      this.max.add(distance, distance);
      if (distance < 0) {
         this.correct();
      }

      return this;
   }

   @Nonnull
   public Bounds2i flipOnOriginPoint() {
      // This mirrors the corners through the point (0,0): (1,2)-(4,5) becomes (-4,-5)-(-1,-2). min
      // and max trade roles, so the result stays ordered.
      if (this.isZeroVolume()) {
         return this;
      } else {
         Vector2i swap = new Vector2i(this.min);
         this.min.set(this.max);
         this.min.mul(-1);
         this.max.set(swap);
         this.max.mul(-1);
         return this;
      }
   }

   @Nonnull
   public Bounds2i flipOnOriginVoxel() {
      // This mirrors the cells through cell 0, mapping cell x to -x: min becomes 1 - max and max
      // becomes 1 - min. For example, (0,0)-(3,3) holds cells 0..2 and becomes (-2,-2)-(1,1),
      // which holds cells -2..0.
      if (this.isZeroVolume()) {
         return this;
      } else {
         Vector2i swap = new Vector2i(this.min);
         this.min.set(Vector2iUtil.ALL_ONES);
         this.min.sub(this.max);
         this.max.set(Vector2iUtil.ALL_ONES);
         this.max.sub(swap);
         return this;
      }
   }

   @Nonnull
   @Override
   public Bounds2i clone() {
      // This goes through the vector constructor, so a clone is always corrected even when the
      // original is not.
      return new Bounds2i(this.min, this.max);
   }

   public boolean isCorrect() {
      return this.min.x <= this.max.x && this.min.y <= this.max.y;
   }

   public void correct() {
      Vector2i swap = new Vector2i(this.min);
      // Each axis is ordered separately. The old min is saved in swap because this line overwrites
      // it before max is computed.
      this.min.set(Math.min(this.max.x, this.min.x), Math.min(this.max.y, this.min.y));
      this.max.set(Math.max(swap.x, this.max.x), Math.max(swap.y, this.max.y));
   }

   @Nonnull
   @Override
   public String toString() {
      return "Bounds2i{min=("
         + this.min.x
         + ", "
         + this.min.y
         + "), max=("
         + this.max.x
         + ", "
         + this.max.y
         + "), size=("
         + (this.max.x - this.min.x)
         + ", "
         + (this.max.y - this.min.y)
         + ")}";
   }

   @Nonnull
   @Override
   public Report getMemoryUsage() {
      // The reported memory use is a fixed 28 bytes, whatever the corner values are.
      long size_byte = 28L;
      return new Report(28L);
   }
}
