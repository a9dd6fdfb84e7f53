package com.hypixel.hytale.builtin.abilities.trigger;

import com.hypixel.hytale.component.system.System;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Would spend the attacker's OnPrimaryActivation ability charges when a bow or crossbow shot leaves.
 * No item of the server shoots a bow or crossbow, so it has nothing to do.
 */
public class AbilityChargeRangedAttackSystem extends System<EntityStore> {
}
