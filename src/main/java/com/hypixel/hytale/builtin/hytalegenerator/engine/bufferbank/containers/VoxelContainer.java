/*
 * Base for containers whose voxel blocks share the fixed SIZE of 8 on each axis, which is 512
 * voxels per container.
 */
package com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.containers;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

/**
 * A fixed 8 by 8 by 8 block of voxels; 40 of them stacked make a 320 voxel tall column.
 */
public abstract class VoxelContainer extends Container {
   @Nonnull
   public static final Vector3i SIZE = new Vector3i(8, 8, 8);
}
