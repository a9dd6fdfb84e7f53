/*
 * Groups a cave node's prefab rules. Each entry pairs a weighted map of prefab suppliers with one
 * config that sets the allowed rotations, the placement within the node, the biome, block, map and
 * height filters, the number of tries per node, and a coordinate-hash displacement for each try.
 */
package com.hypixel.hytale.builtin.worldgen.cave.prefab;

import com.hypixel.hytale.builtin.worldgen.cave.CavePrefabPlacement;
import com.hypixel.hytale.builtin.worldgen.loader.WorldGenPrefabSupplier;
import com.hypixel.hytale.builtin.worldgen.util.condition.BlockMaskCondition;
import com.hypixel.hytale.common.map.IWeightedMap;
import com.hypixel.hytale.procedurallib.condition.ICoordinateCondition;
import com.hypixel.hytale.procedurallib.condition.ICoordinateRndCondition;
import com.hypixel.hytale.procedurallib.condition.IIntCondition;
import com.hypixel.hytale.procedurallib.supplier.IDoubleCoordinateHashSupplier;
import com.hypixel.hytale.procedurallib.supplier.IDoubleRange;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;

import javax.annotation.Nonnull;

/**
 * The prefabs placed inside a cave node.
 */
public record CavePrefabContainer(@Nonnull CavePrefabContainer.CavePrefabEntry[] entries) {
   /**
    * One rule set: the weighted map chooses which prefab, and the config decides whether and where
    * it lands.
    */
   public record CavePrefabEntry(@Nonnull IWeightedMap<WorldGenPrefabSupplier> prefabs, @Nonnull CavePrefabEntry.CavePrefabConfig config) {
      /**
       * @param iterations how many placements are tried per node
       */
      public record CavePrefabConfig(
         @Nonnull PrefabRotation[] rotations,
         @Nonnull CavePrefabPlacement placement,
         @Nonnull IIntCondition biomeMask,
         @Nonnull BlockMaskCondition blockMask,
         @Nonnull IDoubleRange iterations,
         @Nonnull IDoubleCoordinateHashSupplier displacement,
         @Nonnull ICoordinateCondition mapCondition,
         @Nonnull ICoordinateRndCondition heightCondition
      ) {
      }
   }
}
