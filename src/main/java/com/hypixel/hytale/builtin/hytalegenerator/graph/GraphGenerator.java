package com.hypixel.hytale.builtin.hytalegenerator.graph;

/**
 * Builds the graphs laid over the world; handed to per-cell computations as their context.
 */
public interface GraphGenerator {
}
