/*
 * Base for scanners that visit positions around an anchor. A subclass reports hits in one of two
 * ways: through the deprecated Context, which holds a pattern, a material space and a result list,
 * or by pushing positions into a Pipe. It also states the voxel region it scans.
 * getReadBoundsWithPattern_voxelGrid combines that region with a pattern's bounds to find every
 * voxel a scan may read.
 */
package com.hypixel.hytale.builtin.hytalegenerator.scanners;

import com.hypixel.hytale.builtin.hytalegenerator.bounds.Bounds3i;
import com.hypixel.hytale.builtin.hytalegenerator.material.Material;
import com.hypixel.hytale.builtin.hytalegenerator.patterns.ConstantPattern;
import com.hypixel.hytale.builtin.hytalegenerator.patterns.Pattern;
import com.hypixel.hytale.builtin.hytalegenerator.pipe.Pipe;
import com.hypixel.hytale.builtin.hytalegenerator.voxelspace.NullSpace;
import com.hypixel.hytale.builtin.hytalegenerator.voxelspace.VoxelSpace;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

public abstract class Scanner {
   @Deprecated
   public abstract void scan(@Nonnull Scanner.Context context);

   public abstract void scan(@Nonnull Vector3i position, @Nonnull Pipe.One<Vector3i> pipe);

   public abstract Bounds3i getScanBounds_voxelGrid();

   /**
    * Places the pattern bounds at the lowest scanned voxel and again at the highest one, then
    * returns the box that encloses both placements. Max is treated as exclusive, so the highest
    * voxel is max minus one on each axis. Example on x: scan 0..4 and pattern 0..2 give placements
    * 0..2 and 3..5, which combine to 0..5.
    */
   public Bounds3i getReadBoundsWithPattern_voxelGrid(@Nonnull Pattern pattern) {
      Bounds3i scanBounds_voxelGrid = this.getScanBounds_voxelGrid();
      Bounds3i patternBounds_voxelGrid = pattern.getBounds_voxelGrid();
      // If either box has no volume, a default-constructed Bounds3i is returned and no placement
      // is computed.
      if (scanBounds_voxelGrid.isZeroVolume() || patternBounds_voxelGrid.isZeroVolume()) {
         return new Bounds3i();
      } else {
         // Each placement offsets a clone, so the pattern's own bounds object is left unmodified.
         Bounds3i patternAtMinAnchor_voxelGrid = patternBounds_voxelGrid.clone().offset(scanBounds_voxelGrid.min);
         Bounds3i patternAtMaxAnchor_voxelGrid = patternBounds_voxelGrid.clone()
            .offset(scanBounds_voxelGrid.max.x - 1, scanBounds_voxelGrid.max.y - 1, scanBounds_voxelGrid.max.z - 1);
         return patternAtMinAnchor_voxelGrid.encompass(patternAtMaxAnchor_voxelGrid);
      }
   }

   @Deprecated
   public static class Context {
      @Nonnull
      public Vector3i position;
      @Nonnull
      public Pattern pattern;
      @Nonnull
      public VoxelSpace<Material> materialSpace;
      @Nonnull
      public List<Vector3i> validPositionsDest;

      public Context(@Nonnull Vector3i position, @Nonnull Pattern pattern, @Nonnull VoxelSpace<Material> materialSpace, @Nonnull List<Vector3i> validPositionsDest) {
         this.position = position;
         this.pattern = pattern;
         this.materialSpace = materialSpace;
         this.validPositionsDest = validPositionsDest;
      }

      /**
       * Copies the references only, so the copy and the original share the same position vector
       * and result list.
       */
      public Context(@Nonnull Scanner.Context other) {
         this.position = other.position;
         this.pattern = other.pattern;
         this.materialSpace = other.materialSpace;
         this.validPositionsDest = other.validPositionsDest;
      }

      /**
       * Fills every field with a new or shared default, so no field is left null.
       */
      public Context() {
         this.position = new Vector3i();
         this.pattern = ConstantPattern.INSTANCE_FALSE;
         this.materialSpace = NullSpace.instance();
         this.validPositionsDest = new ArrayList<>();
      }
   }
}
