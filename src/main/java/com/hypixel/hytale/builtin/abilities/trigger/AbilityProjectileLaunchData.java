/*
 * Bundles everything needed to launch one ability projectile into an immutable record: flight
 * settings, the cast's hit modifiers and the trail look. The with method derives a sibling launch
 * that differs only in its projectile config and attributes, while every other value is carried
 * over unchanged.
 */
package com.hypixel.hytale.builtin.abilities.trigger;

import com.hypixel.hytale.protocol.Color;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One projectile launch resolved against a cast: the projectile config, the flight envelope, the
 * cast's modifiers that ride the projectile and its trail particles.
 */
public record AbilityProjectileLaunchData(
   @Nonnull String projectileConfigId,
   boolean ignorePitch,
   boolean pierce,
   float distance,
   float lifetimeS,
   boolean spectral,
   float scale,
   float speed,
   @Nullable Map<String, Float> attributes,
   @Nullable String[] onHitEffectIds,
   @Nullable String elementalCauseId,
   @Nullable String trailParticleId,
   float trailIntervalS,
   float trailScale,
   @Nullable Color trailColor
) {
   /**
    * The same launch of another projectile config with other attributes, for a split.
    */
   @Nonnull
   public AbilityProjectileLaunchData with(@Nonnull String projectileConfigId, @Nullable Map<String, Float> attributes) {
      // The other components go into the new record as the same references, so the onHitEffectIds
      // array, the attributes map passed in and trailColor are shared between this launch and the
      // derived one, not duplicated.
      return new AbilityProjectileLaunchData(
         projectileConfigId,
         this.ignorePitch,
         this.pierce,
         this.distance,
         this.lifetimeS,
         this.spectral,
         this.scale,
         this.speed,
         attributes,
         this.onHitEffectIds,
         this.elementalCauseId,
         this.trailParticleId,
         this.trailIntervalS,
         this.trailScale,
         this.trailColor
      );
   }
}
