/*
 * Tracks which chunk cells around an entity lie in wild columns, stored as one bit per cell in a 5
 * by 5 by 3 grid centred on the entity's cell. update() takes the grid's centre and asks the
 * WildernessTracker about each cell's column. After that, begin/next walk the set bits, and
 * beginColumn/nextColumn keep only the lowest set cell of each column. xFromIndex, yFromIndex and
 * zFromIndex turn a bit index back into chunk coordinates. test() maps a block position to a bit,
 * so every query is relative to the position stored by the last update().
 */
package com.hypixel.hytale.builtin.adventure.wilderness.component;

import com.hypixel.hytale.builtin.adventure.wilderness.WildernessPlugin;
import com.hypixel.hytale.builtin.adventure.wilderness.resource.WildernessTracker;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.BitSet;

import javax.annotation.Nonnull;

/**
 * The wilderness around an entity (a player): of the chunk cells (32-block cubes) within {@link #RADIUS} cells
 * sideways and {@link #RADIUS_Y} up or down of the entity's cell, those whose column is wild. Cells are walked by
 * index ({@link #begin}/{@link #next}), or one index per column that has any ({@link #beginColumn}/
 * {@link #nextColumn}); an index gives the cell's coordinates.
 */
public class Wilderness implements Component<EntityStore> {
   public static final int RADIUS = 2;
   public static final int RADIUS_Y = 1;
   /**
    * With RADIUS 2 the grid is 5 cells wide in x and z, and with RADIUS_Y 1 it is 3 layers tall,
    * giving 75 cells.
    */
   private static final int SIZE = RADIUS * 2 + 1;
   private static final int SIZE_Y = RADIUS_Y * 2 + 1;
   /**
    * Bit index is (dy * SIZE + dz) * SIZE + dx, with each offset counted from the grid's low
    * corner. So x varies fastest, then z, then the layer.
    */
   private final BitSet cells = new BitSet(SIZE * SIZE * SIZE_Y);
   private int x;
   private int y;
   private int z;

   @Nonnull
   public static ComponentType<EntityStore, Wilderness> getComponentType() {
      return WildernessPlugin.get().getWildernessComponentType();
   }

   /**
    * Recomputes the wild cells around the block position.
    */
   public void update(int x, int y, int z, @Nonnull WildernessTracker tracker) {
      this.x = x;
      this.y = y;
      this.z = z;
      // Clearing happens before the disabled check, so a disabled tracker leaves the component
      // with no wild cells at all.
      this.cells.clear();
      if (tracker.isDisabled()) {
         return;
      }

      // isWild looks only at x and z, so the three layers of a column are always all set or all
      // clear.
      for (int i = 0; i < SIZE * SIZE * SIZE_Y; i++) {
         if (tracker.isWild(this.xFromIndex(i), this.zFromIndex(i))) {
            this.cells.set(i);
         }
      }
   }

   /** The block position the cells were last computed around. */
   public int getX() {
      return this.x;
   }

   public int getY() {
      return this.y;
   }

   public int getZ() {
      return this.z;
   }

   public boolean empty() {
      return this.cells.isEmpty();
   }

   /** The first wild cell's index, or -1. */
   public int begin() {
      return this.cells.nextSetBit(0);
   }

   /** The next wild cell's index after the given one, or -1. */
   public int next(int index) {
      return this.cells.nextSetBit(index + 1);
   }

   /** The index of the first wild column's lowest wild cell, or -1. */
   public int beginColumn() {
      return this.nextColumn(-1);
   }

   /** The index of the next column after the given index's with a wild cell (its lowest), or -1. */
   public int nextColumn(int index) {
      // Walks the set bits after the given index and returns the first one with no set bit below
      // it. Passing -1 starts from bit 0.
      for (int i = this.next(index); i != -1; i = this.next(i)) {
         if (this.isLowestInColumn(i)) {
            return i;
         }
      }

      return -1;
   }

   private boolean isLowestInColumn(int index) {
      // Steps down one layer at a time, SIZE * SIZE = 25 bits per layer. For index 57 it checks 32
      // and then 7, and stops when the index goes below 0.
      for (int below = index - SIZE * SIZE; below >= 0; below -= SIZE * SIZE) {
         if (this.cells.get(below)) {
            return false;
         }
      }

      return true;
   }

   /** The chunk x of the cell at the index. */
   public int xFromIndex(int index) {
      // Index 7 gives 7 % 5 - 2 = 0, so the cell has the same chunk x as the stored position.
      return ChunkUtil.chunkCoordinate(this.x) + index % SIZE - RADIUS;
   }

   /** The chunk y (section) of the cell at the index. */
   public int yFromIndex(int index) {
      // Index 7 gives 7 / 25 - 1 = -1, the layer below the stored position's section.
      return ChunkUtil.chunkCoordinate(this.y) + index / (SIZE * SIZE) - RADIUS_Y;
   }

   /** The chunk z of the cell at the index. */
   public int zFromIndex(int index) {
      // Index 7 gives 7 / 5 % 5 - 2 = -1, one chunk row before the stored position's z.
      return ChunkUtil.chunkCoordinate(this.z) + index / SIZE % SIZE - RADIUS;
   }

   /**
    * Whether the block position lies in one of the wild cells.
    */
   public boolean test(int blockX, int blockY, int blockZ) {
      // These are the index formulas run backwards, turning each chunk coordinate into an offset
      // from the grid's low corner.
      int dx = ChunkUtil.chunkCoordinate(blockX) - ChunkUtil.chunkCoordinate(this.x) + RADIUS;
      int dy = ChunkUtil.chunkCoordinate(blockY) - ChunkUtil.chunkCoordinate(this.y) + RADIUS_Y;
      int dz = ChunkUtil.chunkCoordinate(blockZ) - ChunkUtil.chunkCoordinate(this.z) + RADIUS;
      // The range checks come first, so a position outside the grid returns false and never
      // reaches a bit outside the 75.
      return dx >= 0 && dx < SIZE && dy >= 0 && dy < SIZE_Y && dz >= 0 && dz < SIZE && this.cells.get((dy * SIZE + dz) * SIZE + dx);
   }

   @Nonnull
   @Override
   public Wilderness clone() {
      Wilderness copy = new Wilderness();
      // OR-ing into the new, empty bit set copies this component's bits, so the copy does not
      // share the set.
      copy.cells.or(this.cells);
      copy.x = this.x;
      copy.y = this.y;
      copy.z = this.z;
      return copy;
   }
}
