package com.hypixel.hytale.builtin.abilities.element;

import com.hypixel.hytale.component.system.System;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Registered for the reaction damage of elements meeting on an entity. The first commit gives it no
 * behaviour beyond its registration, and elements define no reaction, so it does nothing.
 */
public class ReactionDamageSystem extends System<EntityStore> {
}
