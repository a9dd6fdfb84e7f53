package com.hypixel.hytale.builtin.worldgen.prefab.unique;

import com.hypixel.hytale.builtin.worldgen.util.condition.BlockMaskCondition;
import com.hypixel.hytale.procedurallib.condition.IBlockFluidCondition;
import com.hypixel.hytale.procedurallib.condition.ICoordinateCondition;
import com.hypixel.hytale.procedurallib.condition.ICoordinateRndCondition;
import com.hypixel.hytale.procedurallib.condition.IIntCondition;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector2d;
import org.joml.Vector3d;

/**
 * Where a unique prefab may go: searched around the anchor up to maxDistance, at most maxAttempts
 * candidates, each checked by the height, biome, map and parent conditions.
 *
 * @param rotations null allows every rotation
 * @param environment environment index, Integer.MIN_VALUE for none
 */
public record UniquePrefabConfiguration(
   @Nonnull ICoordinateRndCondition heightCondition,
   @Nonnull BlockMaskCondition blockMask,
   @Nullable PrefabRotation[] rotations,
   @Nonnull IIntCondition biomeMask,
   @Nonnull ICoordinateCondition mapCondition,
   @Nonnull IBlockFluidCondition parentBlocks,
   @Nonnull Vector2d anchor,
   @Nonnull Vector3d spawnOffset,
   double maxDistance,
   boolean fitHeightmap,
   boolean submerge,
   boolean onWater,
   int environment,
   int maxAttempts,
   double exclusionRadius,
   boolean isSpawn,
   double borderExclusion,
   boolean showOnMap
) {
}
