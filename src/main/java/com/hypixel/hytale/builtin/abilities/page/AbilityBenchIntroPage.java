/*
 * A custom UI page that loads one UI file for the player it is built for;
 * OpenAbilityBenchInteraction opens it.
 */
package com.hypixel.hytale.builtin.abilities.page;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * The introduction to the ability bench, shown until the player has seen it.
 */
public class AbilityBenchIntroPage extends CustomUIPage {
   /**
    * OpenAbilityBenchInteraction builds a new one for each opening, bound to the given player.
    */
   public AbilityBenchIntroPage(@Nonnull PlayerRef playerRef) {
      super(playerRef, CustomPageLifetime.CanDismiss);
   }

   @Override
   public void build(
      @Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store
   ) {
      // Only appends the page's file; no events are bound through eventBuilder.
      commandBuilder.append("Pages/AbilityBenchIntro.ui");
   }
}
