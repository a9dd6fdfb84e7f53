/*
 * A stateless marker registered through EntityModule. Only INSTANCE exists, because the
 * constructor is private, and clone returns that same object, so every spectating entity shares
 * it.
 */
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Marks a player who is spectating.
 */
public class Spectating implements Component<EntityStore> {
   public static final Spectating INSTANCE = new Spectating();

   @Nonnull
   public static ComponentType<EntityStore, Spectating> getComponentType() {
      return EntityModule.get().getSpectatingComponentType();
   }

   private Spectating() {
   }

   @Nonnull
   @Override
   public Spectating clone() {
      return this;
   }
}
