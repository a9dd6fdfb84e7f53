/*
 * Implementations may advance the caller's Random, so a result can depend on how many draws came
 * before it.
 */
package com.hypixel.hytale.procedurallib.condition;

import java.util.Random;

import javax.annotation.Nonnull;

/**
 * A test on a block position that may draw from the caller's random source.
 */
@FunctionalInterface
public interface ICoordinateRndCondition {
   boolean eval(int seed, int x, int y, int z, @Nonnull Random random);
}
