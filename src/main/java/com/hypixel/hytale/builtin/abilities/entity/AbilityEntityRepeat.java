package com.hypixel.hytale.builtin.abilities.entity;

import com.hypixel.hytale.builtin.abilities.AbilitiesPlugin;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * The chains an ability entity re-runs for its caster, each root with its own interval.
 */
public class AbilityEntityRepeat implements Component<EntityStore> {
   @Nonnull
   private final Ref<EntityStore> casterRef;
   @Nonnull
   private final String[] rootIds;
   @Nonnull
   private final float[] intervalsS;

   public AbilityEntityRepeat(@Nonnull Ref<EntityStore> casterRef, @Nonnull String[] rootIds, @Nonnull float[] intervalsS) {
      this.casterRef = casterRef;
      this.rootIds = rootIds;
      this.intervalsS = intervalsS;
   }

   @Nonnull
   public static ComponentType<EntityStore, AbilityEntityRepeat> getComponentType() {
      return AbilitiesPlugin.get().getAbilityEntityRepeatComponentType();
   }

   @Nonnull
   @Override
   public AbilityEntityRepeat clone() {
      return new AbilityEntityRepeat(this.casterRef, this.rootIds, this.intervalsS);
   }
}
