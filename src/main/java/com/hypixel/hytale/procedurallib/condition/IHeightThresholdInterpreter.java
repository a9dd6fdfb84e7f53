/*
 * Takes the column as doubles and the height as an int, with y passed last.
 */
package com.hypixel.hytale.procedurallib.condition;

/**
 * The chance in 0..1 that something holds at a height in a column.
 */
@FunctionalInterface
public interface IHeightThresholdInterpreter {
   double getThreshold(int seed, double x, double z, int y);
}
