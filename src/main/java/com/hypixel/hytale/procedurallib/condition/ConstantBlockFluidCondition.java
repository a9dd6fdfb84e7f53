/*
 * A single shared instance that accepts every block and fluid pair; the private constructor keeps
 * DEFAULT_TRUE the only instance.
 */
package com.hypixel.hytale.procedurallib.condition;

/**
 * The block and fluid condition that always holds.
 */
public final class ConstantBlockFluidCondition implements IBlockFluidCondition {
   public static final ConstantBlockFluidCondition DEFAULT_TRUE = new ConstantBlockFluidCondition();

   private ConstantBlockFluidCondition() {
   }

   @Override
   public boolean eval(int block, int fluid) {
      return true;
   }
}
