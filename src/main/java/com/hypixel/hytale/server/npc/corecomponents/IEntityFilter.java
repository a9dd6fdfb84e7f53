package com.hypixel.hytale.server.npc.corecomponents;

/**
 * A role part that decides which entities a sensor may consider.
 */
public interface IEntityFilter {
}
