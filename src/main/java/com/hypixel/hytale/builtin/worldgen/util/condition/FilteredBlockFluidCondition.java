/*
 * Wraps another block and fluid condition, returning false for one excluded block id whatever the
 * fluid.
 */
package com.hypixel.hytale.builtin.worldgen.util.condition;

import com.hypixel.hytale.procedurallib.condition.IBlockFluidCondition;

import javax.annotation.Nonnull;

/**
 * False for one excluded block id (such as 0, empty), otherwise the wrapped condition.
 */
public record FilteredBlockFluidCondition(int excludedBlock, @Nonnull IBlockFluidCondition condition) implements IBlockFluidCondition {
   @Override
   public boolean eval(int block, int fluid) {
      // The wrapped condition is not consulted for the excluded block.
      return block != this.excludedBlock && this.condition.eval(block, fluid);
   }
}
