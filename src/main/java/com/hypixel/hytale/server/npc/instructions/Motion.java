package com.hypixel.hytale.server.npc.instructions;

/**
 * A role part that moves the NPC.
 */
public interface Motion {
}
