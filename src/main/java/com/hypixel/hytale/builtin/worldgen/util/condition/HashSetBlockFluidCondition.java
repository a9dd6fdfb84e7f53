/*
 * Tests a block and fluid pair for membership in a set of packed pairs.
 */
package com.hypixel.hytale.builtin.worldgen.util.condition;

import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.procedurallib.condition.IBlockFluidCondition;

import it.unimi.dsi.fastutil.longs.LongSet;

import javax.annotation.Nonnull;

/**
 * True for the (block, fluid) pairs in the set, packed with MathUtil.packLong(block, fluid).
 */
public record HashSetBlockFluidCondition(@Nonnull LongSet set) implements IBlockFluidCondition {
   @Override
   public boolean eval(int block, int fluid) {
      // Both ids must match, so a set built from a block with fluid 0 rejects that block holding a
      // fluid.
      return this.set.contains(MathUtil.packLong(block, fluid));
   }
}
