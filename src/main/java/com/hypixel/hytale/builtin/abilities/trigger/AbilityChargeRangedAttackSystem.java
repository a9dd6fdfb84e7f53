package com.hypixel.hytale.builtin.abilities.trigger;

import com.hypixel.hytale.component.system.System;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

/**
 * Spends the attacker's OnPrimaryActivation ability charges when a bow or crossbow shot leaves. The store raises no
 * such attack event yet, so this system has nothing to handle.
 */
public class AbilityChargeRangedAttackSystem extends System<EntityStore> {
}
