/*
 * An entity component holding an NPC's role name, which is fixed at construction.
 */
package com.hypixel.hytale.server.npc.components;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Marks an entity as an NPC and names the role it plays.
 */
public class NPCComponent implements Component<EntityStore> {
   @Nonnull
   private final String roleName;

   public NPCComponent(@Nonnull String roleName) {
      this.roleName = roleName;
   }

   @Nonnull
   @Override
   public NPCComponent clone() {
      // The copy shares the role string, which is safe to share because Java strings are
      // immutable.
      return new NPCComponent(this.roleName);
   }
}
