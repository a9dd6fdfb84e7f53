/*
 * An event carrying who dealt damage, its cause asset and the amount, all fixed at construction.
 * As a CancellableEcsEvent, any system that handles it can mark it cancelled.
 */
package com.hypixel.hytale.server.core.modules.entity.damage;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Damage dealt to an entity, invoked on it as an event so systems can cancel it.
 */
public class Damage extends CancellableEcsEvent {
   @Nullable
   private final Ref<EntityStore> source;
   @Nonnull
   private final DamageCause cause;
   private final float amount;

   /**
    * source may be null; cause must not be.
    */
   public Damage(@Nullable Ref<EntityStore> source, @Nonnull DamageCause cause, float amount) {
      this.source = source;
      this.cause = cause;
      this.amount = amount;
   }

   /**
    * The entity that dealt the damage, if any.
    */
   @Nullable
   public Ref<EntityStore> getSource() {
      return this.source;
   }

   @Nonnull
   public DamageCause getCause() {
      return this.cause;
   }
}
