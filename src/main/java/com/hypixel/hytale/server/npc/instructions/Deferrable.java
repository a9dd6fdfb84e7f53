/*
 * Marks actions that can report whether their run is postponed.
 */
package com.hypixel.hytale.server.npc.instructions;

/**
 * An action that may run after a delay instead of at once.
 */
public interface Deferrable {
   boolean isDeferred();
}
