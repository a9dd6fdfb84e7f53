/*
 * Holds the timing and shape of one pull as an entity component, stepped by the pull system
 * through advance. A hook delay is consumed first, then elapsed time accumulates against the reel
 * time. The remaining time drives both the step size and, through getAimHeight, how high above the
 * caster the drag aims.
 */
package com.hypixel.hytale.builtin.abilities.trigger;

import com.hypixel.hytale.builtin.abilities.AbilitiesPlugin;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * A victim being reeled toward a caster: hooked for a delay, then dragged so that it arrives
 * within the stop range when the reel time is up, along a path bowed upward by the arc.
 */
public class PulledByAbility implements Component<EntityStore> {
   @Nonnull
   private final Ref<EntityStore> casterRef;
   /**
    * Total seconds of dragging after the hook delay, and the divisor for the aim height.
    */
   private final float reelTimeS;
   /**
    * Aim height above the caster when the full reel time remains.
    */
   private final float arc;
   /**
    * Edge distance at which the pull system lets the victim go.
    */
   private final float stopRange;
   /**
    * Seconds of hook still to wait; it counts down and may end below zero.
    */
   private float delayS;
   /**
    * Seconds of dragging done so far; it only grows once the delay has run out.
    */
   private float elapsedS;

   public PulledByAbility(@Nonnull Ref<EntityStore> casterRef, float reelTimeS, float arc, float stopRange, float delayS) {
      this.casterRef = casterRef;
      this.reelTimeS = reelTimeS;
      this.arc = arc;
      this.stopRange = stopRange;
      this.delayS = delayS;
   }

   @Nonnull
   public static ComponentType<EntityStore, PulledByAbility> getComponentType() {
      return AbilitiesPlugin.get().getPulledByAbilityComponentType();
   }

   @Nonnull
   public Ref<EntityStore> getCasterRef() {
      return this.casterRef;
   }

   /**
    * How far above the caster's feet the drag aims with the given seconds left: the full arc at
    * the start, easing down to the feet on arrival.
    */
   public float getAimHeight(float remainingS) {
      // Example: with reelTimeS 1.0, arc 2.0 and 0.5 s left, the aim is 1.0 above the feet. A reel
      // time of zero or less gives 0, which avoids a division by zero.
      return this.reelTimeS > 0.0F ? this.arc * remainingS / this.reelTimeS : 0.0F;
   }

   public float getStopRange() {
      return this.stopRange;
   }

   /**
    * Advances the pull by dt; the seconds of drag left afterwards, or a negative value while the
    * victim is still hooked.
    */
   public float advance(float dt) {
      // The tick that uses up the delay still returns -1, and any overshoot below zero is not
      // added to elapsed, so dragging begins on the next tick.
      if (this.delayS > 0.0F) {
         this.delayS -= dt;
         return -1.0F;
      }

      this.elapsedS += dt;
      // Clamped at zero, so once the reel time is spent the system receives 0 and releases the
      // victim.
      return Math.max(0.0F, this.reelTimeS - this.elapsedS);
   }

   @Nonnull
   @Override
   public PulledByAbility clone() {
      // The constructor sets only the delay, so elapsed is copied by hand so that the clone
      // continues mid-pull.
      PulledByAbility copy = new PulledByAbility(this.casterRef, this.reelTimeS, this.arc, this.stopRange, this.delayS);
      copy.elapsedS = this.elapsedS;
      return copy;
   }
}
