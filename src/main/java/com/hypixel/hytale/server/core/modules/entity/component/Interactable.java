/*
 * Marker component with one shared instance. The private constructor allows no other instances,
 * clone returns the same object, and EntityModule's marker codec decodes to INSTANCE, so the
 * component's presence alone carries meaning.
 */
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Marks an entity that players can interact with.
 */
public class Interactable implements Component<EntityStore> {
   public static final Interactable INSTANCE = new Interactable();

   @Nonnull
   public static ComponentType<EntityStore, Interactable> getComponentType() {
      return EntityModule.get().getInteractableComponentType();
   }

   private Interactable() {
   }

   @Nonnull
   @Override
   public Interactable clone() {
      // Sharing the instance is enough, since the class has no state.
      return this;
   }
}
