/*
 * Scores how close a temperature and intensity pair lies to one climate point.
 */
package com.hypixel.hytale.builtin.worldgen.climate;

/**
 * A point of a climate in temperature and intensity space; the modifier scales the distance to
 * it (larger claims more).
 */
public record ClimatePoint(double temperature, double intensity, double modifier) {
   double distance2(double temperature, double intensity) {
      double dt = temperature - this.temperature;
      double di = intensity - this.intensity;
      // Dividing by the squared modifier shrinks the score: dt = 2, di = 0 and modifier 2 give 4 /
      // 4 = 1, so a larger modifier makes the point look nearer.
      return (dt * dt + di * di) / (this.modifier * this.modifier);
   }
}
