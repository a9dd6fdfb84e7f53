/*
 * Holds no state; its no-argument constructor is its only member.
 */
package com.hypixel.hytale.server.npc.asset.builder;

/**
 * The context handed to builders while they build the parts of one NPC's role.
 */
public class BuilderSupport {
   public BuilderSupport() {
   }
}
