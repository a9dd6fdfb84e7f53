/*
 * Holds the trail settings of one flying ability projectile plus a running timer. A ticking system
 * calls tickBurst each frame and emits a particle burst whenever it returns true. The style fields
 * are fixed at construction; only the timer changes.
 */
package com.hypixel.hytale.builtin.abilities.trigger;

import com.hypixel.hytale.builtin.abilities.AbilitiesPlugin;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The particle bursts a flying ability projectile leaves behind: which system, how often, how
 * large and tinted how, and the time since the last burst.
 */
public class AbilityProjectileTrail implements Component<EntityStore> {
   @Nonnull
   private final String particleId;
   private final float intervalS;
   private final float scale;
   @Nullable
   private final Color color;
   /**
    * Seconds since the last burst; it starts at zero, so the first burst comes one full interval
    * after the component is added.
    */
   private float sinceBurstS;

   public AbilityProjectileTrail(@Nonnull String particleId, float intervalS, float scale, @Nullable Color color) {
      this.particleId = particleId;
      this.intervalS = intervalS;
      this.scale = scale;
      this.color = color;
   }

   @Nonnull
   public static ComponentType<EntityStore, AbilityProjectileTrail> getComponentType() {
      return AbilitiesPlugin.get().getAbilityProjectileTrailComponentType();
   }

   @Nonnull
   public String getParticleId() {
      return this.particleId;
   }

   public float getScale() {
      return this.scale;
   }

   @Nullable
   public Color getColor() {
      return this.color;
   }

   /**
    * Counts the time on and returns whether a burst is due, starting the count again when it is.
    */
   public boolean tickBurst(float dt) {
      this.sinceBurstS += dt;
      // Example with intervalS 0.1 and dt 0.05: the first tick reaches 0.05 and returns false, the
      // second reaches 0.1 and returns true. An interval of zero or less bursts on every tick.
      if (this.sinceBurstS < this.intervalS) {
         return false;
      }

      // Resetting to zero drops any overshoot, so with uneven frame times the real spacing between
      // bursts can run slightly longer than intervalS.
      this.sinceBurstS = 0.0F;
      return true;
   }

   @Nonnull
   @Override
   public AbilityProjectileTrail clone() {
      // The timer is not carried over, so a clone starts counting from zero.
      return new AbilityProjectileTrail(this.particleId, this.intervalS, this.scale, this.color);
   }
}
