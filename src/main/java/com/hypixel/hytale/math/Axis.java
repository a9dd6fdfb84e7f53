/*
 * Enum of the three world axes, used to pick a rotation component.
 */
package com.hypixel.hytale.math;

/**
 * The three axes of world space.
 */
public enum Axis {
   X,
   Y,
   Z;
}
