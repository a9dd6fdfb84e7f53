/*
 * Stores an 8 by 8 grid in one of three states: empty, one value shared by every pixel, or a full
 * array. Reads return null, the shared value, or the array entry. The first write stores a single
 * value. A later write of a different value expands the grid to an array filled with the old value
 * and then stores the new one, so uniform grids stay compact.
 */
package com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.containers;

import com.hypixel.hytale.builtin.hytalegenerator.ArrayUtil;
import com.hypixel.hytale.builtin.hytalegenerator.bounds.Bounds2i;
import com.hypixel.hytale.builtin.hytalegenerator.engine.performanceinstruments.MemInstrument;
import com.hypixel.hytale.math.vector.Vector2iUtil;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SimplePixelContainer<T> extends PixelContainer<T> {
   @Nonnull
   private static final Bounds2i bounds = new Bounds2i(Vector2iUtil.ZERO, SIZE);
   @Nonnull
   private final Class<T> pixelType;
   @Nonnull
   private State state;
   @Nullable
   private SimplePixelContainer.ArrayContents<T> arrayContents;
   @Nullable
   private T singleValue;

   public SimplePixelContainer(@Nonnull Class<T> pixelType) {
      this.pixelType = pixelType;
      this.state = State.EMPTY;
      this.arrayContents = null;
      this.singleValue = null;
   }

   @Nullable
   @Override
   public T getPixelContent(int x, int y) {
      // Bounds are checked only when assertions are enabled.
      assert bounds.contains(x, y);

      return (T)(switch (this.state) {
         case SINGLE_VALUE -> this.singleValue;
         case ARRAY -> this.arrayContents.array[index(x, y)];
         default -> null;
      });
   }

   @Override
   public void setPixelContent(int x, int y, @Nullable T value) {
      assert bounds.contains(x, y);

      switch (this.state) {
         case SINGLE_VALUE:
            // The check compares references, so an equal but distinct object still forces the
            // switch to an array.
            if (this.singleValue == value) {
               return;
            }

            this.switchFromSingleValueToArray();
            // Recurses once; the state is now ARRAY, so the write goes into the array.
            this.setPixelContent(x, y, value);
            break;
         case ARRAY:
            this.arrayContents.array[index(x, y)] = value;
            break;
         default:
            // From EMPTY, the first write sets the whole grid to this value, not only pixel (x,
            // y).
            this.state = State.SINGLE_VALUE;
            this.singleValue = value;
      }
   }

   @Nonnull
   @Override
   public Class<T> getPixelType() {
      return this.pixelType;
   }

   public void copyFrom(@Nonnull SimplePixelContainer<T> sourceContainer) {
      // Array contents go into a fresh array so the two containers do not share writes; a single
      // value is copied by reference.
      this.state = sourceContainer.state;
      switch (this.state) {
         case SINGLE_VALUE:
            this.singleValue = sourceContainer.singleValue;
            break;
         case ARRAY:
            this.arrayContents = new SimplePixelContainer.ArrayContents<>();
            ArrayUtil.copy(sourceContainer.arrayContents.array, this.arrayContents.array);
            break;
         default:
            return;
      }
   }

   @Nonnull
   public Report getMemoryUsage() {
      // 128 is a fixed base estimate. An array adds 16 + 8 * 64 = 528, for a total of 656.
      long size_bytes = 128L;
      if (this.arrayContents != null) {
         size_bytes += this.arrayContents.getMemoryUsage().size_bytes();
      }

      return new Report(size_bytes);
   }

   private void switchFromSingleValueToArray() {
      assert this.state == State.SINGLE_VALUE;

      this.state = State.ARRAY;
      this.arrayContents = new SimplePixelContainer.ArrayContents<>();
      // Every cell starts as the old single value, so reads give the same result after the switch.
      Arrays.fill(this.arrayContents.array, this.singleValue);
      this.singleValue = null;
   }

   private static int index(int x, int z) {
      // Row-major with x varying fastest: (3, 2) maps to 3 + 2 * 8 = 19.
      return x + z * SIZE.x;
   }

   private static enum State {
      EMPTY,
      SINGLE_VALUE,
      ARRAY;
   }

   public static class ArrayContents<T> implements MemInstrument {
      @Nonnull
      private final T[] array = (T[])(new Object[SIZE.x * SIZE.y]);

      @Nonnull
      @Override
      public Report getMemoryUsage() {
         long size_bytes = 16L + 8L * this.array.length;

         return new Report(size_bytes);
      }
   }
}
