/*
 * Each AbilityCharges entry holds one; spend runs only the entries whose trigger matches.
 */
package com.hypixel.hytale.builtin.abilities.trigger;

/**
 * What spends an ability charge: a weapon attack being released, or a weapon attack landing.
 */
public enum AbilityChargeTrigger {
   OnPrimaryActivation,
   OnHit;
}
