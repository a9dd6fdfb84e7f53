/*
 * Lists the entity kinds a trigger volume can target; TriggerVolumeCodecs.TARGET_TYPES decodes
 * sets of them.
 */
package com.hypixel.hytale.builtin.triggervolumes;

/**
 * The kinds of entity a trigger volume reacts to.
 */
public enum EntityTargetType {
   PLAYER,
   NPC,
   PROJECTILE;
}
