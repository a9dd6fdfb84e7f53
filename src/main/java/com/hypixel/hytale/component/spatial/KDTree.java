/*
 * Spatial index rebuilt wholesale from SpatialData. rebuild sorts point indices into an implicit
 * median-split tree and stores positions and values in that order, and collect walks the tree to
 * gather filtered values inside a sphere. Each rebuild replaces both arrays, so queries see only
 * the latest snapshot.
 */
package com.hypixel.hytale.component.spatial;

import com.hypixel.hytale.component.Ref;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * A balanced 3-d tree over the refs of the last rebuild, split at the median on x, y and z in turn. Refs that fail
 * the collection filter (usually {@code Ref::isValid}: entities removed since the rebuild) are never collected.
 */
public class KDTree<T extends Ref<?>> implements SpatialStructure<T> {
   @Nonnull
   private final KDTree.RefFilter collectionFilter;
   /**
    * Node i of the implicit tree over [from, to) is the median element (from + to) / 2.
    */
   @Nonnull
   private double[][] positions = new double[0][];
   @Nonnull
   private Object[] values = new Object[0];

   public KDTree(@Nonnull KDTree.RefFilter collectionFilter) {
      this.collectionFilter = collectionFilter;
   }

   @Override
   public void rebuild(@Nonnull SpatialData<T> data) {
      int size = data.size();
      // Boxed Integers are needed because Arrays.sort with a Comparator only accepts object
      // arrays.
      Integer[] order = new Integer[size];
      double[][] points = new double[size][];

      for (int i = 0; i < size; i++) {
         order[i] = i;
         Vector3d position = data.getPosition(i);
         points[i] = new double[]{position.x, position.y, position.z};
      }

      build(order, points, 0, size, 0);
      this.positions = new double[size][];
      this.values = new Object[size];

      for (int i = 0; i < size; i++) {
         // points stays in original index order while order is permuted, so order[i] maps tree
         // slot i back to its source.
         this.positions[i] = points[order[i]];
         this.values[i] = data.getValue(order[i]);
      }
   }

   private static void build(@Nonnull Integer[] order, @Nonnull double[][] points, int from, int to, int axis) {
      if (to - from > 1) {
         // Sorting the range on this axis puts the median at mid, with smaller-or-equal values
         // left and larger-or-equal values right. For example, [0,5) puts the median at 2 and
         // recurses on [0,2) and [3,5).
         Arrays.sort(order, from, to, Comparator.comparingDouble(i -> points[i][axis]));
         int mid = (from + to) >>> 1;
         build(order, points, from, mid, (axis + 1) % 3);
         build(order, points, mid + 1, to, (axis + 1) % 3);
      }
   }

   @Override
   public void collect(@Nonnull Vector3d center, double radius, @Nonnull List<T> results) {
      this.collect(new double[]{center.x, center.y, center.z}, radius, results, 0, this.values.length, 0);
   }

   @SuppressWarnings("unchecked")
   private void collect(@Nonnull double[] center, double radius, @Nonnull List<T> results, int from, int to, int axis) {
      // Empty range, which also covers a tree with no points.
      if (from >= to) {
         return;
      }

      int mid = (from + to) >>> 1;
      double[] point = this.positions[mid];
      double dx = point[0] - center[0];
      double dy = point[1] - center[1];
      double dz = point[2] - center[2];
      // Compares squared distances to avoid a square root; a point exactly on the sphere counts.
      if (dx * dx + dy * dy + dz * dz <= radius * radius) {
         T value = (T)this.values[mid];
         if (this.collectionFilter.test(value)) {
            results.add(value);
         }
      }

      // offset is the center's signed distance from the split plane. Equal values may sit on
      // either side, hence the inclusive tests. For example, offset 3 and radius 2 skip the left
      // side and visit only the right.
      double offset = center[axis] - point[axis];
      int next = (axis + 1) % 3;
      if (offset - radius <= 0.0) {
         this.collect(center, radius, results, from, mid, next);
      }

      if (offset + radius >= 0.0) {
         this.collect(center, radius, results, mid + 1, to, next);
      }
   }

   @FunctionalInterface
   public interface RefFilter {
      boolean test(@Nonnull Ref<?> ref);
   }
}
