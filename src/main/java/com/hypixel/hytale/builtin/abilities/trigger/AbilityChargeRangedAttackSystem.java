package com.hypixel.hytale.builtin.abilities.trigger;

import com.hypixel.hytale.component.system.System;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Would spend the attacker's OnPrimaryActivation ability charges when a bow or crossbow shot leaves.
 * The first commit gives it no behaviour beyond its registration, and nothing here shoots a bow or
 * crossbow (projectiles keep no shooter), so it does nothing.
 */
public class AbilityChargeRangedAttackSystem extends System<EntityStore> {
}
