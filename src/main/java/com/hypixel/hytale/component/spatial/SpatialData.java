/*
 * Collects the points for a spatial structure in two parallel lists, where the position and the
 * value at the same index belong together. add appends to both lists and clear empties both, so
 * the two lists always have the same length.
 */
package com.hypixel.hytale.component.spatial;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * The points a spatial structure is built from: a position and a value each.
 */
public class SpatialData<T> {
   private final List<Vector3d> positions = new ArrayList<>();
   private final List<T> values = new ArrayList<>();

   public void add(@Nonnull Vector3d position, @Nonnull T value) {
      this.positions.add(position);
      this.values.add(value);
   }

   public void clear() {
      this.positions.clear();
      this.values.clear();
   }

   public int size() {
      return this.values.size();
   }

   @Nonnull
   public Vector3d getPosition(int index) {
      return this.positions.get(index);
   }

   @Nonnull
   public T getValue(int index) {
      return this.values.get(index);
   }
}
