/*
 * Keeps the timing state of one applied effect: a duration that counts down each tick until it
 * reaches zero, unless the effect is infinite, together with the entity that applied it and a
 * damage multiplier. The effect controller in the same package drives the package-private copy
 * constructor, refresh, extend and tick.
 */
package com.hypixel.hytale.server.core.entity.effect;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One effect on an entity: how long it has left, who applied it and how strongly its damage
 * applies.
 */
public class ActiveEntityEffect {
   private float remainingDuration;
   /**
    * When true, tick never counts down and the getter reports Float.MAX_VALUE, while refresh and
    * extend still change remainingDuration.
    */
   private final boolean infinite;
   @Nullable
   private Ref<EntityStore> owner;
   private float damageMultiplier = 1.0F;

   public ActiveEntityEffect(float duration, boolean infinite, @Nullable Ref<EntityStore> owner) {
      this.remainingDuration = duration;
      this.infinite = infinite;
      this.owner = owner;
   }

   /**
    * Copies every field, including the owner ref itself, so the effects of a cloned controller
    * point at the same owner entity.
    */
   ActiveEntityEffect(@Nonnull ActiveEntityEffect other) {
      this(other.remainingDuration, other.infinite, other.owner);
      this.damageMultiplier = other.damageMultiplier;
   }

   /**
    * Seconds left; {@link Float#MAX_VALUE} for an effect without end.
    */
   public float getRemainingDuration() {
      return this.infinite ? Float.MAX_VALUE : this.remainingDuration;
   }

   public float getDamageMultiplier() {
      return this.damageMultiplier;
   }

   public void setDamageMultiplier(float damageMultiplier) {
      this.damageMultiplier = damageMultiplier;
   }

   void refresh(float duration, @Nullable Ref<EntityStore> owner) {
      this.remainingDuration = duration;
      this.owner = owner;
   }

   void extend(float duration) {
      this.remainingDuration += duration;
   }

   /**
    * Counts down and returns whether the effect has run out.
    */
   boolean tick(float dt) {
      if (this.infinite) {
         return false;
      } else {
         this.remainingDuration -= dt;
         // Example: with 0.5 seconds left and a dt of 0.75, the remainder becomes -0.25 and this
         // reports expired; a remainder of exactly 0 also counts as expired.
         return this.remainingDuration <= 0.0F;
      }
   }
}
