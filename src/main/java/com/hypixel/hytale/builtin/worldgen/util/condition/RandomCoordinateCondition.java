/*
 * Holds true at a seeded share of coordinates that stays fixed per position, in 2D or 3D.
 */
package com.hypixel.hytale.builtin.worldgen.util.condition;

import com.hypixel.hytale.procedurallib.condition.ICoordinateCondition;
import com.hypixel.hytale.procedurallib.logic.GeneralNoise;

/**
 * True at a fixed share of positions (the chance, 0..1), chosen by the coordinate hash.
 */
public record RandomCoordinateCondition(double chance) implements ICoordinateCondition {
   @Override
   public boolean eval(int seed, int x, int z) {
      // With a strict less-than, a chance of 0.3 keeps the positions whose hash value falls below
      // 0.3, and they are the same positions on every call for a given seed.
      return GeneralNoise.random(seed, x, z) < this.chance;
   }

   @Override
   public boolean eval(int seed, int x, int y, int z) {
      return GeneralNoise.random(seed, x, y, z) < this.chance;
   }
}
