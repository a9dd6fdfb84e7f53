package com.hypixel.hytale.procedurallib.json;

/**
 * The state one generator build shares along its chain of seeds (a {@link SeedString} carries it
 * from the root to every part built under it).
 */
public interface SeedResource {
}
