/*
 * Base for voxel tests. A Context pairs a position with a material space that test reads through,
 * and getBounds_voxelGrid reports the relative offsets that test may touch.
 */
package com.hypixel.hytale.builtin.hytalegenerator.patterns;

import com.hypixel.hytale.builtin.hytalegenerator.bounds.Bounds3i;
import com.hypixel.hytale.builtin.hytalegenerator.material.Material;
import com.hypixel.hytale.builtin.hytalegenerator.voxelspace.VoxelSpace;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

/**
 * A test of the materials around a position. The bounds are the voxels it may read, relative to
 * the position.
 */
public abstract class Pattern {
   public abstract boolean test(@Nonnull Pattern.Context context);

   @Nonnull
   public abstract Bounds3i getBounds_voxelGrid();

   public static class Context {
      @Nonnull
      public final Vector3i position;
      @Nonnull
      public final VoxelSpace<Material> materialSpace;

      public Context(@Nonnull Vector3i position, @Nonnull VoxelSpace<Material> materialSpace) {
         // Both are stored by reference, so a caller that moves the position vector between tests
         // changes what this context points at.
         this.position = position;
         this.materialSpace = materialSpace;
      }
   }
}
