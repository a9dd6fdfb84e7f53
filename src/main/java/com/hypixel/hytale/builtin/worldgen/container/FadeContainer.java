package com.hypixel.hytale.builtin.worldgen.container;

/**
 * How a custom biome fades into its surroundings: the fade and terrain blend ranges, and the
 * heightmap value faded toward (negative infinity for none).
 */
public record FadeContainer(double fadeStart, double fadeLength, double terrainStart, double terrainLength, double fadeHeightmap) {
}
