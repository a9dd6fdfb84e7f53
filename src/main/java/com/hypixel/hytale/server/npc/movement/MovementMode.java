/*
 * Names three movement modes; their declaration order gives them ordinals 0, 1 and 2.
 */
package com.hypixel.hytale.server.npc.movement;

/**
 * How an NPC moves: on the ground, through the air or in water.
 */
public enum MovementMode {
   WALK,
   FLY,
   SWIM;
}
