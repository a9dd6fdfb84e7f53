package com.hypixel.hytale.builtin.abilities.element;

import com.hypixel.hytale.component.system.System;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Registered for the reaction damage of elements meeting on an entity. Element assets define no
 * reactions, so it has nothing to do.
 */
public class ReactionDamageSystem extends System<EntityStore> {
}
