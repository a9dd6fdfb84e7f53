package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.ApplyServersideUICommands;
import com.hypixel.hytale.protocol.packets.interface_.ServersideUICommand;
import com.hypixel.hytale.protocol.packets.interface_.UISurfaceKind;
import com.hypixel.hytale.server.core.modules.ui.ServersideUIPacketHandler;
import com.hypixel.hytale.server.core.modules.ui.UIPage;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The serverside UI page a player has open; at most one at a time.
 */
public class PageManager {
   @Nullable
   private UIPage page;
   @Nullable
   private CustomUIPage customPage;

   /**
    * Hides and unbinds the open page, if any, then binds the new one to the player and shows it.
    * The page's commands go to the player as ApplyServersideUICommands, and the player's property
    * changes come back to it through ServersideUIPacketHandler.
    */
   public void dev_setPage(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull UIPage page) {
      if (this.page != null) {
         this.page.onHide(ref, store);
         this.page.unbind();
      }

      this.page = page;
      PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
      if (playerRef != null) {
         Consumer<ServersideUICommand[]> emitter = commands -> playerRef.getPacketHandler()
            .write(new ApplyServersideUICommands(UISurfaceKind.Page, page.getId(), commands));
         page.bind(playerRef, emitter);
         new ServersideUIPacketHandler(playerRef.getPacketHandler()).registerHandlers();
      }

      page.onShow(ref, store);
   }

   @Nullable
   public UIPage getPage() {
      return this.page;
   }

   /**
    * Replaces the open custom page and builds it. The protocol has no packet yet that shows a
    * custom page on the client, so the build is not sent.
    */
   public void openCustomPage(@Nonnull CustomUIPage page) {
      this.customPage = page;
      page.rebuild();
   }

   void closeCustomPage(@Nonnull CustomUIPage page) {
      if (this.customPage == page) {
         this.customPage = null;
      }
   }
}
