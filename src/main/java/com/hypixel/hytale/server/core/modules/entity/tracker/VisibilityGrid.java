/*
 * Stores values in reusable numbered slots with a position and an LOD thickness, buckets placed
 * slots into 64-unit cells on the X/Z plane, and computes per-viewer visibility as bitsets indexed
 * by slot. Callers allocate a slot, place it with update, bind each viewer, then per tick call
 * scan followed by diff for that viewer; diff reports entries and exits and swaps the viewer's two
 * arrays. Slot arrays are grown together and stay parallel. Release removes a slot from the grid
 * and from every bound viewer before the slot is reused.
 */
package com.hypixel.hytale.server.core.modules.entity.tracker;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.Arrays;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Spatial index with a per-viewer mask for a set of points. Queries skip grid cells that are out
 * of range, and visibility is kept as one bit per candidate slot in a long[]; diffing two bitsets
 * walks only the changed bits.
 *
 * @param <T> the tracked value type.
 * @param <V> the viewer owner type.
 */
public final class VisibilityGrid<T, V> {
   /**
    * A cell is 64 units wide, which is 1 << 6.
    */
   public static final int CELL_SHIFT = 6;
   public static final int CELL_SIZE = 64;

   /**
    * Shared zero-length bitset for unbound viewers; scan replaces it once more words are needed.
    */
   private static final long[] EMPTY_BITS = new long[0];

   /**
    * A null entry marks a free or unused slot; release and report both check for it.
    */
   @Nonnull
   private Object[] values = new Object[256];

   @Nonnull
   private double[] xs = new double[256];

   @Nonnull
   private double[] ys = new double[256];

   @Nonnull
   private double[] zs = new double[256];

   /**
    * Compared in scanCell against lodRatio times squared distance to decide LOD exclusion.
    */
   @Nonnull
   private double[] lodThickness = new double[256];

   /**
    * The cell currently holding each slot, or null when the slot is not placed.
    */
   @Nonnull
   private VisibilityGrid.Cell[] slotCells = new VisibilityGrid.Cell[256];

   /**
    * Index of each slot inside its cell's slots array, kept in step by the swap-remove in unplace.
    */
   @Nonnull
   private int[] cellPositions = new int[256];

   /**
    * One past the highest slot ever handed out; it never decreases and sets how many bitset words
    * scan uses.
    */
   private int highWater;

   @Nonnull
   private final IntArrayList freeSlots = new IntArrayList();

   @Nonnull
   private final Long2ObjectOpenHashMap<VisibilityGrid.Cell> cells = new Long2ObjectOpenHashMap<>();

   @Nonnull
   private final List<VisibilityGrid.Viewer<V>> viewers = new ObjectArrayList<>();

   @Nullable
   public T get(int slot) {
      return (T)this.values[slot];
   }

   public int allocate(@Nonnull T value) {
      // Freed slots are reused last-in first-out, so after allocating 0, 1, 2 and releasing 1, the
      // next allocate returns 1 and highWater stays 3.
      int slot = this.freeSlots.isEmpty() ? this.highWater++ : this.freeSlots.popInt();
      this.ensureCapacity(slot + 1);
      this.values[slot] = value;
      this.slotCells[slot] = null;
      return slot;
   }

   public void release(int slot, @Nonnull BiConsumer<V, T> wasVisible) {
      // Out-of-range or already-released slots are ignored, so a double release does nothing.
      if (slot >= 0 && slot < this.highWater && this.values[slot] != null) {
         T value = (T)this.values[slot];
         this.unplace(slot);

         for (int i = 0, size = this.viewers.size(); i < size; i++) {
            VisibilityGrid.Viewer<V> viewer = this.viewers.get(i);
            // Clearing both bitsets keeps a later value in the reused slot from being reported as
            // leaving or staying.
            if (viewer.forget(slot)) {
               wasVisible.accept(viewer.owner, value);
            }
         }

         // The value is nulled only after the callbacks, so they still receive it.
         this.values[slot] = null;
         this.freeSlots.add(slot);
      }
   }

   public void update(int slot, double x, double y, double z, double lodThickness) {
      // A non-finite position takes the slot out of every cell so no scan finds it; the old
      // coordinates are left as they were.
      if (!Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
         this.unplace(slot);
      } else {
         this.xs[slot] = x;
         this.ys[slot] = y;
         this.zs[slot] = z;
         this.lodThickness[slot] = lodThickness;
         int cellX = cellCoordinate(x);
         int cellZ = cellCoordinate(z);
         long key = cellKey(cellX, cellZ);
         VisibilityGrid.Cell current = this.slotCells[slot];
         // The slot is moved only when its cell changes; moves within one cell only rewrite the
         // coordinates.
         if (current == null || current.key != key) {
            this.unplace(slot);
            VisibilityGrid.Cell cell = this.cells.get(key);
            if (cell == null) {
               cell = new VisibilityGrid.Cell(cellX, cellZ);
               this.cells.put(key, cell);
            }

            this.slotCells[slot] = cell;
            this.cellPositions[slot] = cell.add(slot);
         }
      }
   }

   public void deactivate(int slot) {
      this.unplace(slot);
   }

   public boolean bind(@Nonnull VisibilityGrid.Viewer<V> viewer) {
      // Binding to another grid first unbinds from the old one, and reset empties both bitsets so
      // the first diff reports everything as entered.
      if (viewer.grid == this) {
         return false;
      } else {
         if (viewer.grid != null) {
            viewer.grid.unbind(viewer);
         }

         viewer.reset();
         viewer.grid = this;
         this.viewers.add(viewer);
         return true;
      }
   }

   public void unbind(@Nonnull VisibilityGrid.Viewer<V> viewer) {
      if (viewer.grid == this) {
         this.viewers.remove(viewer);
         viewer.reset();
      }
   }

   public int scan(@Nonnull VisibilityGrid.Viewer<V> viewer, double x, double y, double z, double radius, double lodRatio) {
      // Words needed to cover every slot, rounded up: highWater 130 gives 3 words.
      int words = this.highWater + 63 >>> 6;
      if (viewer.current.length < words) {
         // New arrays get 64 spare words; previous is copied so its bits survive for diff, and the
         // new current starts all zero.
         int capacity = words + 64;
         viewer.current = new long[capacity];
         viewer.previous = Arrays.copyOf(viewer.previous, capacity);
      } else {
         Arrays.fill(viewer.current, 0, words, 0L);
      }

      // A zero radius or a non-finite viewer position leaves current empty, so the next diff
      // reports every previously visible value as left.
      if (radius > 0.0 && Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)) {
         long[] bits = viewer.current;
         double radiusSq = radius * radius;
         // For x = 100 and radius 50 the X range is cells 0 through 2, since 50 >> 6 = 0 and 150
         // >> 6 = 2.
         int minCellX = cellCoordinate(x - radius);
         int maxCellX = cellCoordinate(x + radius);
         int minCellZ = cellCoordinate(z - radius);
         int maxCellZ = cellCoordinate(z + radius);
         int lodExcluded = 0;
         // Walk the covered cell range when it is no larger than the number of occupied cells.
         if ((long)(maxCellX - minCellX + 1) * (maxCellZ - minCellZ + 1) <= this.cells.size()) {
            for (int cellX = minCellX; cellX <= maxCellX; cellX++) {
               double gapX = gapToCell(x, cellX);

               for (int cellZ = minCellZ; cellZ <= maxCellZ; cellZ++) {
                  double gapZ = gapToCell(z, cellZ);
                  // Cells whose nearest X/Z point is at or beyond the radius are skipped; height
                  // is ignored here because cells are columns.
                  if (!(gapX * gapX + gapZ * gapZ >= radiusSq)) {
                     VisibilityGrid.Cell cell = this.cells.get(cellKey(cellX, cellZ));
                     if (cell != null) {
                        lodExcluded += this.scanCell(cell, bits, x, y, z, radiusSq, lodRatio);
                     }
                  }
               }
            }
         } else {
            // With a large radius, looping over the occupied cells costs less than probing every
            // cell in range.
            for (VisibilityGrid.Cell cell : this.cells.values()) {
               double gapX = gapToCell(x, cell.cellX);
               double gapZ = gapToCell(z, cell.cellZ);
               if (!(gapX * gapX + gapZ * gapZ >= radiusSq)) {
                  lodExcluded += this.scanCell(cell, bits, x, y, z, radiusSq, lodRatio);
               }
            }
         }

         return lodExcluded;
      } else {
         return 0;
      }
   }

   private int scanCell(@Nonnull VisibilityGrid.Cell cell, @Nonnull long[] bits, double x, double y, double z, double radiusSq, double lodRatio) {
      int lodExcluded = 0;
      int[] slots = cell.slots;
      int size = cell.size;

      for (int i = 0; i < size; i++) {
         int slot = slots[i];
         double dx = this.xs[slot] - x;
         double dy = this.ys[slot] - y;
         double dz = this.zs[slot] - z;
         double distanceSq = dx * dx + dy * dy + dz * dz;
         if (!(distanceSq >= radiusSq)) {
            // With lodRatio 0.001 and distance 50, the threshold is 0.001 * 2500 = 2.5, so a
            // thickness of 2 is counted as excluded and gets no bit.
            if (this.lodThickness[slot] < lodRatio * distanceSq) {
               lodExcluded++;
            } else {
               // Java masks the shift to the low 6 bits, so slot 70 sets bit 6 of word 1.
               bits[slot >>> 6] |= 1L << slot;
            }
         }
      }

      return lodExcluded;
   }

   public void diff(@Nonnull VisibilityGrid.Viewer<V> viewer, @Nonnull Consumer<T> entered, @Nonnull Consumer<T> left) {
      long[] previous = viewer.previous;
      long[] current = viewer.current;
      // Bits past the shorter array are never compared.
      int words = Math.min(previous.length, current.length);

      for (int word = 0; word < words; word++) {
         long before = previous[word];
         long after = current[word];
         if (before != after) {
            // Bits set now but not before are entries; bits set before but not now are exits.
            this.report(word, after & ~before, entered);
            this.report(word, before & ~after, left);
         }
      }

      // After the swap previous holds this tick's result and the old array becomes scratch for the
      // next scan.
      viewer.previous = current;
      viewer.current = previous;
   }

   private void report(int word, long bits, @Nonnull Consumer<T> consumer) {
      while (bits != 0L) {
         // Word 2 with lowest set bit 5 gives slot 133; the next line then clears that lowest bit.
         int slot = word << 6 | Long.numberOfTrailingZeros(bits);
         bits &= bits - 1L;
         Object value = this.values[slot];
         if (value != null) {
            consumer.accept((T)value);
         }
      }
   }

   private void unplace(int slot) {
      VisibilityGrid.Cell cell = this.slotCells[slot];
      if (cell != null) {
         int position = this.cellPositions[slot];
         // Swap-remove: the cell's last slot takes the removed position, and when the removed slot
         // is the last one it simply overwrites itself.
         int last = cell.slots[--cell.size];
         cell.slots[position] = last;
         this.cellPositions[last] = position;
         // Empty cells are dropped so cells.size counts only occupied cells, which scan uses to
         // choose its loop.
         if (cell.size == 0) {
            this.cells.remove(cell.key);
         }

         this.slotCells[slot] = null;
      }
   }

   private void ensureCapacity(int capacity) {
      if (capacity > this.values.length) {
         // Growth at least doubles, for example 256 to 512, or jumps straight to the requested
         // size if that is larger.
         int length = Math.max(capacity, this.values.length << 1);
         this.values = Arrays.copyOf(this.values, length);
         this.xs = Arrays.copyOf(this.xs, length);
         this.ys = Arrays.copyOf(this.ys, length);
         this.zs = Arrays.copyOf(this.zs, length);
         this.lodThickness = Arrays.copyOf(this.lodThickness, length);
         this.slotCells = Arrays.copyOf(this.slotCells, length);
         this.cellPositions = Arrays.copyOf(this.cellPositions, length);
      }
   }

   static long cellKey(int cellX, int cellZ) {
      // X goes in the high 32 bits and Z is masked to the low 32, so a negative Z does not
      // sign-extend over X.
      return (long)cellX << 32 | (long)cellZ & 4294967295L;
   }

   static int cellCoordinate(double coordinate) {
      // Flooring before the shift sends negatives downward: -0.5 floors to -1, and -1 >> 6 is cell
      // -1.
      return (int)Math.floor(coordinate) >> 6;
   }

   private static double gapToCell(double coordinate, int cell) {
      double cellMin = cell * 64.0;
      // Distance from the coordinate to the span [cellMin, cellMin + 64], zero inside it;
      // coordinate 10 against cell 1 gives 54.
      return coordinate < cellMin ? cellMin - coordinate : Math.max(0.0, coordinate - (cellMin + 64.0));
   }

   /**
    * One observer's candidate bitsets; a viewer belongs to at most one grid at a time.
    */
   public static final class Viewer<V> {
      @Nonnull
      private final V owner;
      @Nonnull
      private long[] current = VisibilityGrid.EMPTY_BITS;
      @Nonnull
      private long[] previous = VisibilityGrid.EMPTY_BITS;
      @Nullable
      private VisibilityGrid<?, V> grid;

      public Viewer(@Nonnull V owner) {
         this.owner = owner;
      }

      private void reset() {
         this.previous = this.current = VisibilityGrid.EMPTY_BITS;
         this.grid = null;
      }

      /**
       * Zeroing both means the next diff reports nothing as left and every candidate as entered.
       */
      public void clearVisible() {
         Arrays.fill(this.current, 0L);
         Arrays.fill(this.previous, 0L);
      }

      public boolean isCandidate(int slot) {
         int word = slot >>> 6;
         return word < this.current.length && (this.current[word] & 1L << slot) != 0L;
      }

      /**
       * Meant for use between scan and diff, so the following diff treats the slot as not visible.
       */
      public void exclude(int slot) {
         int word = slot >>> 6;
         if (word < this.current.length) {
            this.current[word] &= ~(1L << slot);
         }
      }

      /**
       * Reads previous, which after diff holds the latest result.
       */
      public boolean wasVisible(int slot) {
         int word = slot >>> 6;
         return word < this.previous.length && (this.previous[word] & 1L << slot) != 0L;
      }

      /**
       * Returns whether the slot was visible as of the last diff, then clears it in both bitsets.
       */
      private boolean forget(int slot) {
         int word = slot >>> 6;
         long bit = 1L << slot;
         boolean wasVisible = false;
         if (word < this.previous.length) {
            wasVisible = (this.previous[word] & bit) != 0L;
            this.previous[word] &= ~bit;
         }

         if (word < this.current.length) {
            this.current[word] &= ~bit;
         }

         return wasVisible;
      }
   }

   private static final class Cell {
      final int cellX;
      final int cellZ;
      final long key;
      @Nonnull
      int[] slots = new int[16];
      int size;

      Cell(int cellX, int cellZ) {
         this.cellX = cellX;
         this.cellZ = cellZ;
         this.key = VisibilityGrid.cellKey(cellX, cellZ);
      }

      int add(int slot) {
         if (this.size == this.slots.length) {
            // Capacity doubles from the initial 16.
            this.slots = Arrays.copyOf(this.slots, this.size << 1);
         }

         this.slots[this.size] = slot;
         // The returned index is what update stores in cellPositions.
         return this.size++;
      }
   }
}
