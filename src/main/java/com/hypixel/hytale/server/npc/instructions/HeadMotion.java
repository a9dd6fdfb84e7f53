package com.hypixel.hytale.server.npc.instructions;

/**
 * A motion that turns the NPC's head.
 */
public interface HeadMotion extends Motion {
}
