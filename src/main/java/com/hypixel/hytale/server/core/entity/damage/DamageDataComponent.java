/*
 * Holds per-entity combat state that damage handling reads; it is registered as a component
 * through EntityModule.
 */
package com.hypixel.hytale.server.core.entity.damage;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.client.WieldingInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An entity's combat state that damage is judged against: the guard it is wielding right now, if
 * any.
 */
public class DamageDataComponent implements Component<EntityStore> {
   /**
    * Null when no guard is being wielded.
    */
   @Nullable
   private WieldingInteraction currentWielding;

   @Nonnull
   public static ComponentType<EntityStore, DamageDataComponent> getComponentType() {
      return EntityModule.get().getDamageDataComponentType();
   }

   @Nullable
   public WieldingInteraction getCurrentWielding() {
      return this.currentWielding;
   }

   @Nonnull
   @Override
   public DamageDataComponent clone() {
      DamageDataComponent copy = new DamageDataComponent();
      // The copy shares the same WieldingInteraction object rather than duplicating it, so both
      // components point at one interaction.
      copy.currentWielding = this.currentWielding;
      return copy;
   }
}
