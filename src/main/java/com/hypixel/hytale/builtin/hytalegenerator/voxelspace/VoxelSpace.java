/*
 * A read-only interface in which null can stand for no content, as NullSpace returns everywhere.
 */
package com.hypixel.hytale.builtin.hytalegenerator.voxelspace;

import javax.annotation.Nullable;

/**
 * Content stored per voxel position.
 */
public interface VoxelSpace<T> {
   @Nullable
   T getContent(int x, int y, int z);
}
