/*
 * Two choices for which entity a projectile's entry into a volume is credited to.
 */
package com.hypixel.hytale.builtin.triggervolumes.manager;

/**
 * Which entity counts as the actor when a projectile enters a volume: its shooter or the projectile itself.
 */
public enum ProjectileSource {
   SHOOTER,
   PROJECTILE;
}
