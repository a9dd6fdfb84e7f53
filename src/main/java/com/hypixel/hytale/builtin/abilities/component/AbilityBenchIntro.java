/*
 * A stateless marker component put on a player once it has seen the ability bench introduction;
 * its presence alone is the record, and one shared instance serves every holder.
 */
package com.hypixel.hytale.builtin.abilities.component;

import com.hypixel.hytale.builtin.abilities.AbilitiesPlugin;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Marks a player who has seen the ability bench introduction; saved with the player.
 */
public class AbilityBenchIntro implements Component<EntityStore> {
   /**
    * The one instance every holder shares; the codec below decodes every saved copy to it as well.
    */
   public static final AbilityBenchIntro INSTANCE = new AbilityBenchIntro();
   public static final BuilderCodec<AbilityBenchIntro> CODEC = BuilderCodec.builder(AbilityBenchIntro.class, () -> INSTANCE).build();

   private AbilityBenchIntro() {
   }

   @Nonnull
   public static ComponentType<EntityStore, AbilityBenchIntro> getComponentType() {
      return AbilitiesPlugin.get().getAbilityBenchIntroComponentType();
   }

   @Nonnull
   @Override
   public AbilityBenchIntro clone() {
      // Returning itself is enough, since the component has no state to copy.
      return this;
   }
}
