/*
 * Bundles what one cave kind needs into an immutable record. It says where caves may start (entry
 * points, biome, block and map masks, height condition) and how deep or how high they start. It
 * names the entry node whose child graph gives the layout, and the fluid that floods low carved
 * space.
 */
package com.hypixel.hytale.builtin.worldgen.cave;

import com.hypixel.hytale.builtin.worldgen.util.BlockFluidEntry;
import com.hypixel.hytale.builtin.worldgen.util.condition.BlockMaskCondition;
import com.hypixel.hytale.builtin.worldgen.util.condition.flag.Int2FlagsCondition;
import com.hypixel.hytale.procedurallib.condition.ICoordinateCondition;
import com.hypixel.hytale.procedurallib.condition.IHeightThresholdInterpreter;
import com.hypixel.hytale.procedurallib.logic.point.IPointGenerator;
import com.hypixel.hytale.procedurallib.property.NoiseProperty;
import com.hypixel.hytale.procedurallib.supplier.IDoubleRange;
import com.hypixel.hytale.procedurallib.supplier.IFloatRange;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One kind of cave: caves start at the entry points, below the surface by the depth (or at the
 * fixed height), and grow from the entry node with the given yaw and pitch.
 *
 * @param fixedHeight null when caves start relative to the surface
 * @param environment environment index, Integer.MIN_VALUE for none
 */
public record CaveType(
   @Nonnull String name,
   @Nonnull CaveNodeType entryNode,
   @Nonnull IFloatRange yaw,
   @Nonnull IFloatRange pitch,
   @Nonnull IFloatRange depth,
   @Nonnull IHeightThresholdInterpreter heightFactors,
   @Nonnull IPointGenerator entryPoints,
   @Nonnull Int2FlagsCondition biomeMask,
   @Nonnull BlockMaskCondition blockMask,
   @Nonnull ICoordinateCondition mapCondition,
   @Nonnull ICoordinateCondition heightCondition,
   @Nullable IDoubleRange fixedHeight,
   @Nonnull NoiseProperty fixedHeightNoise,
   @Nonnull CaveType.FluidLevel fluidLevel,
   int environment,
   boolean surfaceLimited,
   boolean submerge,
   double maximumSize
) {
   /**
    * The block that fills carved space at and below the height.
    */
   public record FluidLevel(@Nonnull BlockFluidEntry block, int height) {
      /**
       * EMPTY puts the level at -1, below every block row from y 0 up, so by the rule above no
       * carved space is at or below it.
       */
      public static final FluidLevel EMPTY = new FluidLevel(new BlockFluidEntry(0, 0, 0), -1);
   }
}
