/*
 * Declares no fields or methods beyond a no-argument constructor.
 */
package com.hypixel.hytale.server.npc.role;

/**
 * The behaviour of one NPC, assembled by a role builder from its parts.
 */
public class Role {
   public Role() {
   }
}
