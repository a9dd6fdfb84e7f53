/*
 * A single-method test, implemented by threshold, mask and constant conditions alike.
 */
package com.hypixel.hytale.procedurallib.condition;

/**
 * A test on one double, such as a noise value.
 */
@FunctionalInterface
public interface IDoubleCondition {
   boolean eval(double value);
}
