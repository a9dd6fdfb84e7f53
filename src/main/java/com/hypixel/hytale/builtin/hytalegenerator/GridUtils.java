/*
 * Converts between three integer grids and builds Bounds3i and Bounds2i boxes on them: voxels,
 * containers reached from voxels by shifting coordinates three bits, and 32-voxel chunk columns.
 * Every method is static and keeps no state, and results go either into new bounds or vectors or
 * into a caller-provided dest. Bounds treat max as one past the last cell, which is why the
 * covering conversions step max back before flooring and add one after. The index helpers flatten
 * a position inside bounds to an array offset, and the Bounds2i y component stands for world z
 * throughout.
 */
package com.hypixel.hytale.builtin.hytalegenerator;

import com.hypixel.hytale.builtin.hytalegenerator.bounds.Bounds2i;
import com.hypixel.hytale.builtin.hytalegenerator.bounds.Bounds3i;
import com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.containers.VoxelContainer;
import com.hypixel.hytale.builtin.hytalegenerator.math.Calculator;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.math.vector.Vector3iUtil;

import javax.annotation.Nonnull;

import org.joml.Vector2i;
import org.joml.Vector2ic;
import org.joml.Vector3d;
import org.joml.Vector3i;
import org.joml.Vector3ic;

/**
 * Utility class for everything related to grid coordinates.
 */
public class GridUtils {
   /**
    * Gives a voxel's position within its container along x by applying Calculator.wrap against the
    * container size; the y and z variants do the same on their own axes.
    */
   public static int toContainerLocalX_fromVoxelGrid(int x_voxelGrid) {
      return Calculator.wrap(x_voxelGrid, VoxelContainer.SIZE.x);
   }

   public static int toContainerLocalY_fromVoxelGrid(int y_voxelGrid) {
      return Calculator.wrap(y_voxelGrid, VoxelContainer.SIZE.y);
   }

   public static int toContainerLocalZ_fromVoxelGrid(int z_voxelGrid) {
      return Calculator.wrap(z_voxelGrid, VoxelContainer.SIZE.z);
   }

   public static void toContainerLocalPosition_fromVoxelGrid(@Nonnull Vector3ic worldPosition_voxelGrid, @Nonnull Vector3i dest) {
      dest.x = Calculator.wrap(worldPosition_voxelGrid.x(), VoxelContainer.SIZE.x);
      dest.y = Calculator.wrap(worldPosition_voxelGrid.y(), VoxelContainer.SIZE.y);
      dest.z = Calculator.wrap(worldPosition_voxelGrid.z(), VoxelContainer.SIZE.z);
   }

   /**
    * Overwrites only y, leaving x and z as they were; 40 containers times 8 voxels each (a shift
    * of three) gives the 320 that the voxel-grid variant below uses.
    */
   public static void setYToWorldLimits_containerGrid(@Nonnull Bounds3i bounds_containerGrid) {
      assert bounds_containerGrid.isCorrect();

      bounds_containerGrid.min.y = 0;
      bounds_containerGrid.max.y = 40;
   }

   public static void setYToWorldLimits_voxelGrid(@Nonnull Bounds3i bounds_voxelGrid) {
      assert bounds_voxelGrid.isCorrect();

      bounds_voxelGrid.min.y = 0;
      bounds_voxelGrid.max.y = 320;
   }

   @Nonnull
   public static Bounds2i createBounds2iXz_fromBounds3i(@Nonnull Bounds3i bounds3i) {
      return new Bounds2i(bounds3i.min.x, bounds3i.min.z, bounds3i.max.x, bounds3i.max.z);
   }

   /**
    * Builds the smallest container box covering every voxel of voxelBounds. min is floored to its
    * container, while max, being exclusive, is first stepped back to the last voxel inside, then
    * floored, shifted and pushed one past. For x from 0 to 17: min 0 gives container 0, and max 17
    * becomes 16, then 2, then 3, so containers 0 to 2 are covered. Shifts are arithmetic, so voxel
    * -1 lands in container -1.
    */
   @Nonnull
   public static Bounds3i createCoveringContainerBounds3i_fromVoxelBounds(@Nonnull Bounds3i voxelBounds) {
      assert voxelBounds.isCorrect();

      // Empty bounds return a fresh default Bounds3i; the arithmetic below would turn min = max =
      // 17 into containers 2 to 3, a non-empty box.
      if (voxelBounds.isZeroVolume()) {
         return new Bounds3i();
      } else {
         Vector3i min = new Vector3i(voxelBounds.min);
         Vector3i max = new Vector3i(voxelBounds.max);
         min.x = Calculator.stepFloor(min.x, VoxelContainer.SIZE.x);
         min.x >>= 3;
         min.y = Calculator.stepFloor(min.y, VoxelContainer.SIZE.y);
         min.y >>= 3;
         min.z = Calculator.stepFloor(min.z, VoxelContainer.SIZE.z);
         min.z >>= 3;
         max.x--;
         max.x = Calculator.stepFloor(max.x, VoxelContainer.SIZE.x);
         max.x >>= 3;
         ++max.x;
         max.y--;
         max.y = Calculator.stepFloor(max.y, VoxelContainer.SIZE.y);
         max.y >>= 3;
         ++max.y;
         max.z--;
         max.z = Calculator.stepFloor(max.z, VoxelContainer.SIZE.z);
         max.z >>= 3;
         ++max.z;
         return new Bounds3i(min, max);
      }
   }

   /**
    * Applies the same covering rule as the 3D version to x and to y, which stands for world z.
    */
   @Nonnull
   public static Bounds2i createCoveringContainerBounds2i_fromVoxelBounds(@Nonnull Bounds2i voxelBounds) {
      assert voxelBounds.isCorrect();

      if (voxelBounds.isZeroVolume()) {
         return new Bounds2i();
      } else {
         Vector2i min = new Vector2i(voxelBounds.min);
         Vector2i max = new Vector2i(voxelBounds.max);
         min.x = Calculator.stepFloor(min.x, VoxelContainer.SIZE.x);
         min.x >>= 3;
         min.y = Calculator.stepFloor(min.y, VoxelContainer.SIZE.y);
         min.y >>= 3;
         max.x--;
         max.x = Calculator.stepFloor(max.x, VoxelContainer.SIZE.x);
         max.x >>= 3;
         ++max.x;
         max.y--;
         max.y = Calculator.stepFloor(max.y, VoxelContainer.SIZE.y);
         max.y >>= 3;
         ++max.y;
         return new Bounds2i(min, max);
      }
   }

   /**
    * Builds the voxel-space box of one container's x/z footprint; position y holds the container's
    * z, and the box's y comes straight from the given voxel range rather than from the container.
    */
   @Nonnull
   public static Bounds3i createContainerColumnBounds3i_voxelGrid(@Nonnull Vector2i position_containerGrid, int minY_voxelGrid, int maxY_voxelGrid) {
      assert minY_voxelGrid <= maxY_voxelGrid;

      Vector3i min = new Vector3i(position_containerGrid.x, 0, position_containerGrid.y);
      VectorUtil.bitShiftLeft(3, min, min);
      Vector3i max = new Vector3i(min).add(VoxelContainer.SIZE);
      min.y = minY_voxelGrid;
      max.y = maxY_voxelGrid;
      return new Bounds3i(min, max);
   }

   /**
    * Builds the same column shape in container units, one container wide in x and z; the y of
    * position_containerGrid is ignored because min.y and max.y are replaced.
    */
   @Nonnull
   public static Bounds3i createContainerColumnBounds_fromXz_containerGrid(@Nonnull Vector3ic position_containerGrid, int minY_containerGrid, int maxY_containerGrid) {
      assert minY_containerGrid <= maxY_containerGrid;

      Vector3i min = new Vector3i(position_containerGrid);
      Vector3i max = new Vector3i(min).add(Vector3iUtil.ALL_ONES);
      min.y = minY_containerGrid;
      max.y = maxY_containerGrid;
      return new Bounds3i(min, max);
   }

   /**
    * Gives the voxel x/z footprint of one container, with the Vector2i y component standing for
    * world z and matched to SIZE.z.
    */
   @Nonnull
   public static Bounds2i createContainerFootprintBounds2i_voxelGrid(@Nonnull Vector2i position_containerGrid) {
      Vector2i min = new Vector2i();
      VectorUtil.bitShiftLeft(3, position_containerGrid, min);
      Vector2i max = new Vector2i(min).add(VoxelContainer.SIZE.x, VoxelContainer.SIZE.z);
      return new Bounds2i(min, max);
   }

   /**
    * A shift of five makes chunks 32 voxels wide, spanning y from 0 to 320, so chunk x = -1 gives
    * voxel x from -32 to 0.
    */
   @Nonnull
   public static Bounds3i createChunkColumnBounds_voxelGrid(int x_chunkGrid, int z_chunkGrid) {
      Vector3i min = new Vector3i(x_chunkGrid << 5, 0, z_chunkGrid << 5);
      Vector3i max = new Vector3i(min).add(32, 320, 32);
      return new Bounds3i(min, max);
   }

   /**
    * A shift of two gives 4 containers per chunk, matching 32 voxels at 8 each. In max, + binds
    * tighter than <<, so x_chunkGrid + 1 << bits is (x_chunkGrid + 1) << 2, the next chunk's first
    * container.
    */
   @Nonnull
   public static Bounds3i createChunkColumnBounds_containerGrid(int x_chunkGrid, int z_chunkGrid) {
      int bits = 2;
      Vector3i min = new Vector3i(x_chunkGrid << bits, 0, z_chunkGrid << bits);
      Vector3i max = new Vector3i(x_chunkGrid + 1 << bits, 40, z_chunkGrid + 1 << bits);
      return new Bounds3i(min, max);
   }

   /**
    * Scales both corners by 8 into dest; because max is exclusive, the result ends exactly on the
    * container boundary.
    */
   public static void toVoxelGrid_fromContainerGrid(@Nonnull Bounds3i bounds_containerGrid, @Nonnull Bounds3i dest_voxelGrid) {
      assert bounds_containerGrid.isCorrect();

      VectorUtil.bitShiftLeft(3, bounds_containerGrid.min, dest_voxelGrid.min);
      VectorUtil.bitShiftLeft(3, bounds_containerGrid.max, dest_voxelGrid.max);
   }

   public static void toVoxelGrid_fromContainerGrid(@Nonnull Bounds2i bounds_containerGrid, @Nonnull Bounds2i dest_voxelGrid) {
      assert bounds_containerGrid.isCorrect();

      VectorUtil.bitShiftLeft(3, bounds_containerGrid.min, dest_voxelGrid.min);
      VectorUtil.bitShiftLeft(3, bounds_containerGrid.max, dest_voxelGrid.max);
   }

   @Nonnull
   public static Bounds3i createUnitBounds3i(@Nonnull Vector3ic position_voxelSace) {
      return new Bounds3i(position_voxelSace, new Vector3i(position_voxelSace).add(Vector3iUtil.ALL_ONES));
   }

   @Nonnull
   public static Bounds3i createVoxelBounds3i_fromBufferBounds(@Nonnull Bounds3i bounds_containerGrid) {
      assert bounds_containerGrid.isCorrect();

      Bounds3i bounds_voxelGrid = new Bounds3i();
      toVoxelGrid_fromContainerGrid(bounds_containerGrid, bounds_voxelGrid);
      return bounds_voxelGrid;
   }

   /**
    * Builds a cube centred on the origin with max one past the last cell, so radius 2 spans -2 to
    * 2, five cells per axis, and radius 0 gives a single cell.
    */
   @Nonnull
   public static Bounds3i createCubeBounds3i_fromRadius(int radius) {
      Vector3i min = new Vector3i(-radius, -radius, -radius);
      Vector3i max = new Vector3i(radius + 1, radius + 1, radius + 1);
      return new Bounds3i(min, max);
   }

   @Nonnull
   public static Bounds2i createSquareBounds2i_fromRadius(int radius) {
      Vector2i min = new Vector2i(-radius, -radius);
      Vector2i max = new Vector2i(radius + 1, radius + 1);
      return new Bounds2i(min, max);
   }

   /**
    * Flattens a position with y varying fastest, then x, then z. In bounds from (0,0,0) to
    * (4,10,5), position (1,2,3) gives 2 + 1*10 + 3*10*4 = 132. The z size is not needed because z
    * is the slowest axis.
    */
   public static int toYxzIndex_fromPosition(int x, int y, int z, @Nonnull Bounds3i bounds_worldSpace) {
      assert bounds_worldSpace.contains(x, y, z);

      x -= bounds_worldSpace.min.x;
      y -= bounds_worldSpace.min.y;
      z -= bounds_worldSpace.min.z;
      int sizeX = bounds_worldSpace.max.x - bounds_worldSpace.min.x;
      int sizeY = bounds_worldSpace.max.y - bounds_worldSpace.min.y;
      return y + x * sizeY + z * sizeY * sizeX;
   }

   public static int toYxzIndex_fromPosition(@Nonnull Vector3i position_worldSpace, @Nonnull Bounds3i bounds_worldSpace) {
      assert bounds_worldSpace.contains(position_worldSpace);

      int x = position_worldSpace.x - bounds_worldSpace.min.x;
      int y = position_worldSpace.y - bounds_worldSpace.min.y;
      int z = position_worldSpace.z - bounds_worldSpace.min.z;
      int sizeX = bounds_worldSpace.max.x - bounds_worldSpace.min.x;
      int sizeY = bounds_worldSpace.max.y - bounds_worldSpace.min.y;
      return y + x * sizeY + z * sizeY * sizeX;
   }

   /**
    * Flattens with z (the Bounds2i y component) fastest: bounds 0..4 by 0..6 and position (2,3)
    * give 3 + 2*6 = 15.
    */
   public static int toXzIndex_fromPosition(@Nonnull Vector2i position_worldSpace, @Nonnull Bounds2i bounds_worldSpace) {
      assert bounds_worldSpace.contains(position_worldSpace);

      int x = position_worldSpace.x - bounds_worldSpace.min.x;
      int z = position_worldSpace.y - bounds_worldSpace.min.y;
      int sizeZ = bounds_worldSpace.max.y - bounds_worldSpace.min.y;
      return z + x * sizeZ;
   }

   public static int toXzIndex_fromPosition(int x, int z, @Nonnull Bounds2i bounds_worldSpace) {
      assert bounds_worldSpace.contains(x, z);

      x -= bounds_worldSpace.min.x;
      z -= bounds_worldSpace.min.y;
      int sizeZ = bounds_worldSpace.max.y - bounds_worldSpace.min.y;
      return z + x * sizeZ;
   }

   /**
    * The arithmetic shift floors toward negative infinity, so voxels 0..7 are container 0 and
    * -8..-1 are container -1, unlike integer division.
    */
   public static int toContainerGrid_fromVoxelGrid(int worldPosition_voxelGrid) {
      return worldPosition_voxelGrid >> 3;
   }

   public static void toContainerGrid_fromVoxelGrid(@Nonnull Vector3ic worldPosition_voxelGrid, @Nonnull Vector3i dest) {
      VectorUtil.bitShiftRight(3, worldPosition_voxelGrid, dest);
   }

   public static void toContainerGrid_fromVoxelGrid(@Nonnull Vector2ic worldPosition_voxelGrid, @Nonnull Vector2i dest) {
      VectorUtil.bitShiftRight(3, worldPosition_voxelGrid, dest);
   }

   public static void toVoxelGrid_fromContainerGrid(@Nonnull Vector3ic position_containerGrid, @Nonnull Vector3i dest) {
      VectorUtil.bitShiftLeft(3, position_containerGrid, dest);
   }

   public static void toVoxelGrid_fromContainerGrid(@Nonnull Vector2ic position_containerGrid, @Nonnull Vector2i dest) {
      VectorUtil.bitShiftLeft(3, position_containerGrid, dest);
   }

   /**
    * Rounds a voxel distance up to whole containers: 16 gives 2, while 17 shifts to 2 and, with a
    * nonzero remainder from Calculator.wrap, gives 3.
    */
   public static int toCoveringBufferDistance_fromVoxelDistance(int distance_voxelGrid) {
      int distance_containerGrid = distance_voxelGrid >> 3;
      if (Calculator.wrap(distance_voxelGrid, VoxelContainer.SIZE.x) == 0) {
         return distance_containerGrid;
      } else {
         return distance_containerGrid + 1;
      }
   }

   /**
    * Floors each axis separately into a new vector, so any point inside a voxel maps to that
    * voxel's integer corner.
    */
   @Nonnull
   public static Vector3i floorToIntegerGrid_fromDecimalGrid(@Nonnull Vector3d worldPosition_decimalGrid) {
      Vector3i position = new Vector3i();
      position.x = MathUtil.floor(worldPosition_decimalGrid.x);
      position.y = MathUtil.floor(worldPosition_decimalGrid.y);
      position.z = MathUtil.floor(worldPosition_decimalGrid.z);
      return position;
   }
}
