/*
 * Maps 3D positions onto a uniform grid of box cells and caches one computed value per cell.
 * getCell looks values up through a ConcurrentSingleFlightCache keyed by cell index, and
 * computeValue builds a missing value from the index and a GraphGenerator. The static helpers
 * convert a position to a cell index and a cell index to its bounds. Cell sizes must be positive
 * on every axis, which only the assertions check.
 */
package com.hypixel.hytale.builtin.hytalegenerator;

import com.hypixel.hytale.builtin.hytalegenerator.bounds.Bounds3d;
import com.hypixel.hytale.builtin.hytalegenerator.cache.ConcurrentSingleFlightCache;
import com.hypixel.hytale.builtin.hytalegenerator.graph.GraphGenerator;

import java.util.function.BiFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3dc;
import org.joml.Vector3i;
import org.joml.Vector3ic;

public class GridCache<T> {
   @Nonnull
   private final Vector3d cellSize;
   @Nonnull
   private final ConcurrentSingleFlightCache<Vector3i, GraphGenerator, T> cache;

   public GridCache(
      @Nonnull Vector3dc cellSize, int capacity, int concurrencyLevel, @Nonnull BiFunction<Vector3i, GraphGenerator, T> computeValue
   ) {
      assert capacity >= 0;

      assert isValidCellSize(cellSize);

      this.cache = new ConcurrentSingleFlightCache<>(capacity, concurrencyLevel, Vector3i::new, computeValue, (index, value) -> {});
      // JOML's copy constructor is used here, so later changes to the caller's vector do not move
      // the grid.
      this.cellSize = new Vector3d(cellSize);
   }

   @Nullable
   public T getCell(@Nonnull Vector3i cellIndex, @Nonnull GraphGenerator graphGenerator) {
      return this.cache.get(cellIndex, graphGenerator);
   }

   public void toCellIndex(@Nonnull Vector3dc position, @Nonnull Vector3i dest) {
      toCellIndex(position, this.cellSize, dest);
   }

   public static void toCellIndex(@Nonnull Vector3dc position, @Nonnull Vector3dc gridSize, @Nonnull Vector3i dest) {
      dest.x = toCellIndex(position.x(), gridSize.x());
      dest.y = toCellIndex(position.y(), gridSize.y());
      dest.z = toCellIndex(position.z(), gridSize.z());
   }

   public void toCellBounds(@Nonnull Vector3ic cellIndex, @Nonnull Bounds3d dest) {
      toCellBounds(cellIndex, this.cellSize, dest);
   }

   public static void toCellBounds(@Nonnull Vector3ic cellIndex, @Nonnull Vector3dc gridSize, @Nonnull Bounds3d dest) {
      dest.min.x = toCellMin(cellIndex.x(), gridSize.x());
      dest.min.y = toCellMin(cellIndex.y(), gridSize.y());
      dest.min.z = toCellMin(cellIndex.z(), gridSize.z());
      dest.max.x = toCellMax(cellIndex.x(), gridSize.x());
      dest.max.y = toCellMax(cellIndex.y(), gridSize.y());
      dest.max.z = toCellMax(cellIndex.z(), gridSize.z());
   }

   public static int toCellIndex(double position, double gridSize) {
      assert gridSize > 0.0;

      // Floor rounds toward negative infinity, so cell n covers [n * size, (n + 1) * size); for
      // example, position -0.5 with size 2 gives -0.25 and then cell -1, where a plain cast would
      // give 0.
      return (int)Math.floor(position / gridSize);
   }

   public static double toCellMin(int cellIndex, double gridSize) {
      return cellIndex * gridSize;
   }

   public static double toCellMax(int cellIndex, double gridSize) {
      // A cell's max equals the next cell's min: index 2 with size 4 spans 8 to 12, and 12 is
      // where cell 3 starts.
      return (cellIndex + 1) * gridSize;
   }

   /**
    * All three axes must be strictly greater than zero; zero, negative values and NaN all fail,
    * since NaN > 0 is false.
    */
   public static boolean isValidCellSize(@Nonnull Vector3dc value) {
      return value.x() > 0.0 && value.y() > 0.0 && value.z() > 0.0;
   }
}
