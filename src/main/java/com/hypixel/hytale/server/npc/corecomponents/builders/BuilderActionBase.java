/*
 * Holds nothing; action builders, such as the deferrable one, extend it.
 */
package com.hypixel.hytale.server.npc.corecomponents.builders;

/**
 * The builder part of an action.
 */
public abstract class BuilderActionBase {
   protected BuilderActionBase() {
   }
}
