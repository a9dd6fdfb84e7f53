/*
 * A threshold of 0.5 accepts 0.49 but not 0.5, and it never accepts NaN.
 */
package com.hypixel.hytale.procedurallib.condition;

/**
 * Holds for a value below the threshold, like a span with no lower bound.
 */
public record SingleDoubleCondition(double threshold) implements IDoubleCondition {
   @Override
   public boolean eval(double value) {
      return value < this.threshold;
   }
}
