package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * A custom UI page shown to one player, described by the commands and event bindings its build
 * writes.
 */
public abstract class CustomUIPage {
   @Nonnull
   protected final PlayerRef playerRef;
   @Nonnull
   protected final CustomPageLifetime lifetime;

   protected CustomUIPage(@Nonnull PlayerRef playerRef, @Nonnull CustomPageLifetime lifetime) {
      this.playerRef = playerRef;
      this.lifetime = lifetime;
   }

   public abstract void build(
      @Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store
   );

   /**
    * Builds the page again for the player's entity; nothing happens while the player has none.
    */
   protected void rebuild() {
      Ref<EntityStore> ref = this.playerRef.getReference();
      if (ref != null && ref.isValid()) {
         this.build(ref, new UICommandBuilder(), new UIEventBuilder(), ref.getStore());
      }
   }

   /**
    * Closes the page if it is the one the player has open.
    */
   protected void close() {
      Ref<EntityStore> ref = this.playerRef.getReference();
      if (ref != null && ref.isValid()) {
         Player player = ref.getStore().getComponent(ref, Player.getComponentType());
         if (player != null) {
            player.getPageManager().closeCustomPage(this);
         }
      }
   }
}
