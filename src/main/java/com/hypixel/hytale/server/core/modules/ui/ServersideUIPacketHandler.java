/*
 * Routes a connection's serverside UI packets to the player's surfaces. registerHandlers binds
 * three packet ids to handlers through IWorldPacketHandler. The property and command handlers find
 * their target with surface, which checks the page manager or the HUD manager according to the
 * packet's kind and then compares the id. Custom page events skip that lookup. Every handler needs
 * the entity to carry a Player component and does nothing otherwise.
 */
package com.hypixel.hytale.server.core.modules.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageEvent;
import com.hypixel.hytale.protocol.packets.interface_.InvokeServersideUICommand;
import com.hypixel.hytale.protocol.packets.interface_.NotifyServersideUIPropertyChanged;
import com.hypixel.hytale.protocol.packets.interface_.UISurfaceKind;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.io.handlers.IPacketHandler;
import com.hypixel.hytale.server.core.io.handlers.IWorldPacketHandler;
import com.hypixel.hytale.server.core.io.handlers.SubPacketHandler;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Hands a property the player changed, or a command the player invoked, on a serverside UI surface to that surface,
 * on the world's thread: the open page or the HUD widget the packet names. A packet for a surface that is no longer
 * shown is dropped. An event of the player's custom page goes to the page manager. Registered once per connection.
 */
public class ServersideUIPacketHandler implements SubPacketHandler {
   @Nonnull
   private final IPacketHandler packetHandler;

   public ServersideUIPacketHandler(@Nonnull IPacketHandler packetHandler) {
      this.packetHandler = packetHandler;
   }

   @Override
   public void registerHandlers() {
      IWorldPacketHandler.registerHandler(this.packetHandler, NotifyServersideUIPropertyChanged.PACKET_ID, this::handle);
      IWorldPacketHandler.registerHandler(this.packetHandler, InvokeServersideUICommand.PACKET_ID, this::handleCommand);
      IWorldPacketHandler.registerHandler(this.packetHandler, CustomPageEvent.PACKET_ID, this::handleCustomPageEvent);
   }

   private void handle(
      @Nonnull NotifyServersideUIPropertyChanged packet,
      @Nonnull PlayerRef playerRef,
      @Nonnull Ref<EntityStore> ref,
      @Nonnull World world,
      @Nonnull Store<EntityStore> store
   ) {
      UISurface surface = surface(ref, store, packet.kind, packet.id);
      if (surface != null) {
         surface.onPropertyChanged(packet.propertyName, packet.newValue, packet.context);
      }
   }

   private void handleCommand(
      @Nonnull InvokeServersideUICommand packet,
      @Nonnull PlayerRef playerRef,
      @Nonnull Ref<EntityStore> ref,
      @Nonnull World world,
      @Nonnull Store<EntityStore> store
   ) {
      UISurface surface = surface(ref, store, packet.kind, packet.id);
      if (surface != null) {
         // The wire parameter is unboxed through UIDataValues before the surface runs the command.
         surface.executeCommand(packet.commandId, UIDataValues.unbox(packet.parameter), ref, store);
      }
   }

   private void handleCustomPageEvent(
      @Nonnull CustomPageEvent packet, @Nonnull PlayerRef playerRef, @Nonnull Ref<EntityStore> ref, @Nonnull World world, @Nonnull Store<EntityStore> store
   ) {
      // Unlike the other two handlers, this one checks no surface id; the page manager gets the
      // raw event data.
      Player player = store.getComponent(ref, Player.getComponentType());
      if (player != null) {
         player.getPageManager().handleCustomPageEvent(ref, store, packet.data);
      }
   }

   @Nullable
   private static UISurface surface(@Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull UISurfaceKind kind, @Nonnull String id) {
      Player player = store.getComponent(ref, Player.getComponentType());
      if (player == null) {
         return null;
      }

      // A Page kind reads the one open page; any other kind looks up a HUD widget by the packet's
      // id.
      UISurface surface = kind == UISurfaceKind.Page ? player.getPageManager().getPage() : player.getHudManager().getWidget(id);
      // The id check drops packets meant for a page that has since been replaced, and any widget
      // lookup that returned a surface with a different id.
      return surface != null && surface.getId().equals(id) ? surface : null;
   }
}
