/*
 * Adapts an IDoubleThreshold to IDoubleCondition by forwarding each value to it unchanged.
 */
package com.hypixel.hytale.procedurallib.condition;

import javax.annotation.Nonnull;

/**
 * Holds for a value inside the threshold.
 */
public record DoubleThresholdCondition(@Nonnull IDoubleThreshold threshold) implements IDoubleCondition {
   @Override
   public boolean eval(double value) {
      return this.threshold.eval(value);
   }
}
