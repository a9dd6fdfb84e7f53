package com.hypixel.hytale.builtin.abilities.element;

import com.hypixel.hytale.component.system.System;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Deals the reaction damage of two elements meeting on an entity. No element asset here defines a
 * reaction yet, so this system has nothing to handle.
 */
public class ReactionDamageSystem extends System<EntityStore> {
}
