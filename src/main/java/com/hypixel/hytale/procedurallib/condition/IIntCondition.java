/*
 * A single-method int test; ConstantIntCondition supplies the always and never cases.
 */
package com.hypixel.hytale.procedurallib.condition;

/**
 * A test on one int, such as a biome id.
 */
@FunctionalInterface
public interface IIntCondition {
   boolean eval(int value);
}
