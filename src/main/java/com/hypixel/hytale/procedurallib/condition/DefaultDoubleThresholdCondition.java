/*
 * A single shared instance that serves as both a threshold and a condition and returns true for
 * any double, including NaN and the infinities.
 */
package com.hypixel.hytale.procedurallib.condition;

/**
 * The threshold (and condition) that accepts every value.
 */
public final class DefaultDoubleThresholdCondition implements IDoubleThreshold, IDoubleCondition {
   public static final DefaultDoubleThresholdCondition DEFAULT_TRUE = new DefaultDoubleThresholdCondition();

   private DefaultDoubleThresholdCondition() {
   }

   @Override
   public boolean eval(double value) {
      return true;
   }
}
