/*
 * Supplies a terrain density value for an integer voxel position.
 */
package com.hypixel.hytale.builtin.hytalegenerator;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

@FunctionalInterface
public interface TerrainDensityProvider {
   double get(@Nonnull Vector3i position);
}
