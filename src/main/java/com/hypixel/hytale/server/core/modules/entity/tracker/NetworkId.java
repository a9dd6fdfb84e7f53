/*
 * Component holding the integer id an entity is known by in network messages; its component type
 * comes from EntityModule, which must be set up before getComponentType is called.
 */
package com.hypixel.hytale.server.core.modules.entity.tracker;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * The id by which clients know an entity; unique within its world.
 */
public class NetworkId implements Component<EntityStore> {
   private final int id;

   @Nonnull
   public static ComponentType<EntityStore, NetworkId> getComponentType() {
      return EntityModule.get().getNetworkIdComponentType();
   }

   public NetworkId(int id) {
      this.id = id;
   }

   public int getId() {
      return this.id;
   }

   @Nonnull
   @Override
   public NetworkId clone() {
      // Returns the same instance instead of a copy; since id is final, the clone and the original
      // can never differ.
      return this;
   }
}
