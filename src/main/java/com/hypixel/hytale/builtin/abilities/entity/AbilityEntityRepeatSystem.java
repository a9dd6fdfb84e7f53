package com.hypixel.hytale.builtin.abilities.entity;

import com.hypixel.hytale.component.system.System;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Re-runs an ability entity's repeat chains for its caster at their intervals. The interaction
 * module here has no runner for a root chain yet, so this system has nothing to run.
 */
public class AbilityEntityRepeatSystem extends System<EntityStore> {
}
