package com.hypixel.hytale.builtin.worldgen;

import com.hypixel.hytale.component.system.System;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * The entity-store system of world-gen biome data. Nothing in this build reads per-entity biome
 * data, so it carries no work of its own; it holds the place of the system in the store's order.
 */
public class BiomeDataSystem extends System<EntityStore> {
}
