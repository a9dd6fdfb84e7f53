/*
 * A single-method membership test; DoubleThreshold supplies the span-based implementations.
 */
package com.hypixel.hytale.procedurallib.condition;

/**
 * A set of accepted spans of doubles.
 */
@FunctionalInterface
public interface IDoubleThreshold {
   boolean eval(double value);
}
