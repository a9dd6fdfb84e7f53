package com.hypixel.hytale.builtin.worldgen.prefab;

import com.hypixel.hytale.builtin.worldgen.util.condition.BlockMaskCondition;
import com.hypixel.hytale.builtin.worldgen.util.function.ICoordinateDoubleSupplier;
import com.hypixel.hytale.procedurallib.condition.IBlockFluidCondition;
import com.hypixel.hytale.procedurallib.condition.ICoordinateCondition;
import com.hypixel.hytale.procedurallib.condition.ICoordinateRndCondition;
import com.hypixel.hytale.procedurallib.condition.IHeightThresholdInterpreter;
import com.hypixel.hytale.procedurallib.logic.point.IPointGenerator;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Where a biome's prefabs of one pattern go: one candidate per cell of the grid generator, kept
 * where the map, height and parent conditions hold, placed with one of the rotations and the block
 * mask.
 */
public record PrefabPatternGenerator(
   int seedOffset,
   @Nonnull PrefabCategory category,
   @Nonnull IPointGenerator gridGenerator,
   @Nonnull ICoordinateRndCondition heightCondition,
   @Nullable IHeightThresholdInterpreter heightThreshold,
   @Nonnull BlockMaskCondition prefabPlacementConfiguration,
   @Nonnull ICoordinateCondition mapCondition,
   @Nonnull IBlockFluidCondition parentCondition,
   @Nonnull PrefabRotation[] rotations,
   @Nonnull ICoordinateDoubleSupplier displacement,
   boolean fitHeightmap,
   boolean onWater,
   boolean deepSearch,
   boolean submerge,
   int maxSize,
   int exclusionRadius,
   @Nonnull PrefabBaseCheck[] baseChecks
) {
}
