/*
 * Tracks the one serverside UIPage and the one CustomUIPage a player has open and keeps each in
 * step with the player's client. dev_setPage tears down the previous page before it binds and
 * opens the new one. openCustomPage replaces the custom page and sends its build, and
 * closeCustomPage is reached from CustomUIPage.close. handleCustomPageEvent routes incoming event
 * data to the open custom page.
 */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.ApplyServersideUICommands;
import com.hypixel.hytale.protocol.packets.interface_.CloseCustomPage;
import com.hypixel.hytale.protocol.packets.interface_.CloseServersideUISurface;
import com.hypixel.hytale.protocol.packets.interface_.OpenServersideUIPage;
import com.hypixel.hytale.protocol.packets.interface_.ServersideUICommand;
import com.hypixel.hytale.protocol.packets.interface_.UISurfaceKind;
import com.hypixel.hytale.server.core.modules.ui.UIPage;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;

/**
 * The serverside UI page a player has open, and the custom page; at most one of each at a time.
 */
public class PageManager {
   @Nullable
   private UIPage page;
   @Nullable
   private CustomUIPage customPage;

   /**
    * Hides, closes and unbinds the open page, if any, then binds the new one to the player, opens it
    * with its data context and shows it. The page's commands go to the player as
    * ApplyServersideUICommands, and the player's property changes and commands come back to it
    * through ServersideUIPacketHandler.
    */
   public void dev_setPage(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull UIPage page) {
      // Looked up once; without a PlayerRef no packets are written and the new page is not bound,
      // but its show and hide hooks still run.
      PlayerRef playerRef = store.getComponent(ref, PlayerRef.getComponentType());
      if (this.page != null) {
         // The old page is hidden, unbound and closed before the field is replaced, so its close
         // packet goes out before the new page's open packet.
         this.page.onHide(ref, store);
         this.page.unbind();
         if (playerRef != null) {
            playerRef.getPacketHandler().write(new CloseServersideUISurface(UISurfaceKind.Page, this.page.getId()));
         }
      }

      this.page = page;
      if (playerRef != null) {
         Consumer<ServersideUICommand[]> emitter = commands -> playerRef.getPacketHandler()
            .write(new ApplyServersideUICommands(UISurfaceKind.Page, page.getId(), commands));
         page.bind(playerRef, emitter);
         playerRef.getPacketHandler()
            .write(new OpenServersideUIPage(page.getId(), page.getXamlFilePath(), page.getLifetime(), page.createDataContext(ref, store)));
      }

      page.onShow(ref, store);
   }

   @Nullable
   public UIPage getPage() {
      return this.page;
   }

   /**
    * Replaces the open custom page and builds it, which sends it to the player.
    */
   public void openCustomPage(@Nonnull CustomUIPage page) {
      // The previous custom page is replaced without CloseCustomPage being sent for it.
      this.customPage = page;
      page.rebuild();
   }

   void closeCustomPage(@Nonnull CustomUIPage page) {
      // Identity check: a page that has already been replaced cannot close the newer one.
      if (this.customPage == page) {
         this.customPage = null;
         page.playerRef.getPacketHandler().write(new CloseCustomPage());
      }
   }

   /**
    * Hands the data of an event the player's custom page sent to that page, decoded with its data
    * codec; ignored unless the open custom page takes events.
    */
   public void handleCustomPageEvent(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull String data) {
      if (this.customPage instanceof InteractiveCustomUIPage<?> interactive) {
         handleDataEvent(interactive, ref, store, data);
      }
   }

   /**
    * The generic helper captures the wildcard type, so the decoded T matches the page's handler.
    */
   private static <T> void handleDataEvent(
      @Nonnull InteractiveCustomUIPage<T> page, @Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull String data
   ) {
      // BsonDocument.parse throws on malformed JSON, so the page never sees such data.
      page.handleDataEvent(ref, store, page.eventDataCodec.decode(BsonDocument.parse(data), new ExtraInfo()));
   }
}
