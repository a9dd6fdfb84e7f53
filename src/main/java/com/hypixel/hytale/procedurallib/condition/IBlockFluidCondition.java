/*
 * A single method over two int ids, so it can be given as a lambda.
 */
package com.hypixel.hytale.procedurallib.condition;

/**
 * A test on the block and fluid ids at a position.
 */
@FunctionalInterface
public interface IBlockFluidCondition {
   boolean eval(int block, int fluid);
}
