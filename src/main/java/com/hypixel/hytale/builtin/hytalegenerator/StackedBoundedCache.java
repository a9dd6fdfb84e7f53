/*
 * Caches per-segment data for a fixed box that moves with the query position. The query's x/z
 * picks a column, and the box's vertical extent picks stacked segments half the box's height tall.
 * get creates missing columns and segments on demand and appends them to the caller's list, and
 * the caller fills their data fields. Once cacheCapacity columns exist, the oldest column is
 * evicted.
 */
package com.hypixel.hytale.builtin.hytalegenerator;

import com.hypixel.hytale.builtin.hytalegenerator.bounds.Bounds3d;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector2d;
import org.joml.Vector3d;

public class StackedBoundedCache<T> {
   private static final double SEGMENT_HEIGHT_FACTOR = 0.5;
   @Nonnull
   private final Bounds3d bounds;
   private final double segmentHeight;
   @Nonnull
   private final Map<Vector2d, StackedBoundedCache.Column<T>> columns;
   private final int cacheCapacity;
   @Nonnull
   private final Deque<Vector2d> columnHistory;
   @Nonnull
   private final Vector2d rColumnPosition;

   public StackedBoundedCache(@Nonnull Bounds3d bounds, int cacheCapacity) {
      assert cacheCapacity > 0;

      this.bounds = new Bounds3d(bounds);
      this.segmentHeight = bounds.getSize().y * 0.5;
      this.columns = new HashMap<>();
      this.cacheCapacity = cacheCapacity;
      this.columnHistory = new ArrayDeque<>(cacheCapacity);
      this.rColumnPosition = new Vector2d();
   }

   public void get(@Nonnull Vector3d position, @Nonnull List<StackedBoundedCache.Segment<T>> results) {
      // rColumnPosition is a reused lookup key, so a copy is what gets stored below; a stored key
      // changed later would break the map.
      this.rColumnPosition.set(position.x, position.z);
      StackedBoundedCache.Column<T> column = this.columns.get(this.rColumnPosition);
      if (column == null) {
         if (this.columnHistory.size() >= this.cacheCapacity) {
            Vector2d oldestColumnPosition = this.columnHistory.removeFirst();
            this.columns.remove(oldestColumnPosition);
         }

         column = new StackedBoundedCache.Column<>();
         Vector2d columnPosition = new Vector2d(this.rColumnPosition);
         this.columns.put(columnPosition, column);
         this.columnHistory.addLast(columnPosition);
      }

      int minIndex = this.toIndex(this.bounds.min.y + position.y);
      // nextDown makes the box top exclusive. With box y from -1 to 1 (segment height 1), position
      // y 0 covers segments -1 and 0, while y 0.5 covers -1, 0 and 1.
      int maxIndex = this.toIndex(Math.nextDown(this.bounds.max.y + position.y));

      for(int segmentIndex = minIndex; segmentIndex <= maxIndex; ++segmentIndex) {
         StackedBoundedCache.Segment<T> segment = column.segments.get(segmentIndex);
         if (segment == null) {
            Bounds3d segmentBounds = new Bounds3d();
            this.getSegmentBounds(this.rColumnPosition, segmentIndex, segmentBounds);
            segment = new StackedBoundedCache.Segment<>(segmentBounds);
            column.segments.put(segmentIndex, segment);
         }

         // Segments are appended without clearing results, so entries from earlier calls remain in
         // the list.
         results.add(segment);
      }
   }

   private void getSegmentBounds(@Nonnull Vector2d columnPosition, int segmentIndex, @Nonnull Bounds3d bounds) {
      bounds.min.x = columnPosition.x + this.bounds.min.x;
      bounds.min.z = columnPosition.y + this.bounds.min.z;
      bounds.max.x = columnPosition.x + this.bounds.max.x;
      bounds.max.z = columnPosition.y + this.bounds.max.z;
      // Segment y comes from the absolute index, not the query's y, so every query in a column
      // shares one vertical grid.
      bounds.min.y = segmentIndex * this.segmentHeight;
      bounds.max.y = bounds.min.y + this.segmentHeight;
   }

   private int toIndex(double y) {
      return (int)Math.floor(y / this.segmentHeight);
   }

   public static class Column<T> {
      Int2ObjectMap<StackedBoundedCache.Segment<T>> segments = new Int2ObjectOpenHashMap<>();
   }

   public static class Segment<T> {
      public final Bounds3d bounds;
      @Nullable
      public T data;

      public Segment(@Nonnull Bounds3d bounds) {
         this.bounds = bounds;
         this.data = null;
      }
   }
}
