package com.hypixel.hytale.builtin.abilities.trigger;

import com.hypixel.hytale.component.system.System;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Bursts a flying ability projectile's trail particles at its position at the trail's interval.
 * The protocol here has no particle packet to send them with, so this system has nothing to do.
 */
public class AbilityProjectileTrailSystem extends System<EntityStore> {
}
