/*
 * Holds, for one ability entity, parallel arrays of root interaction ids, their repeat intervals
 * in seconds and the seconds counted since each last fired, plus the caster the chains run for.
 * AbilityEntityRepeatSystem reads the ids and intervals, and advances and resets the counters
 * every tick.
 */
package com.hypixel.hytale.builtin.abilities.entity;

import com.hypixel.hytale.builtin.abilities.AbilitiesPlugin;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * The chains an ability entity re-runs for its caster, each root with its own interval, and the
 * time since each last ran.
 */
public class AbilityEntityRepeat implements Component<EntityStore> {
   @Nonnull
   private final Ref<EntityStore> casterRef;
   @Nonnull
   private final String[] rootIds;
   @Nonnull
   private final float[] intervalsS;
   @Nonnull
   private final float[] elapsedS;

   public AbilityEntityRepeat(@Nonnull Ref<EntityStore> casterRef, @Nonnull String[] rootIds, @Nonnull float[] intervalsS) {
      this.casterRef = casterRef;
      this.rootIds = rootIds;
      this.intervalsS = intervalsS;
      // Counters start at zero, one per root; the system indexes all three arrays by this length,
      // so intervalsS needs at least as many entries as rootIds.
      this.elapsedS = new float[rootIds.length];
   }

   @Nonnull
   public static ComponentType<EntityStore, AbilityEntityRepeat> getComponentType() {
      return AbilitiesPlugin.get().getAbilityEntityRepeatComponentType();
   }

   @Nonnull
   public Ref<EntityStore> getCasterRef() {
      return this.casterRef;
   }

   @Nonnull
   public String[] getRootIds() {
      return this.rootIds;
   }

   @Nonnull
   public float[] getIntervalsS() {
      return this.intervalsS;
   }

   /**
    * Seconds since each root last ran; the system counts them up.
    */
   @Nonnull
   public float[] getElapsedS() {
      return this.elapsedS;
   }

   @Nonnull
   @Override
   public AbilityEntityRepeat clone() {
      // The copy shares the id and interval arrays but starts its own counters at zero, because
      // the constructor allocates them anew.
      return new AbilityEntityRepeat(this.casterRef, this.rootIds, this.intervalsS);
   }
}
