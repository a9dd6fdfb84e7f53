package com.hypixel.hytale.server.core.modules.ui;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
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

/**
 * Hands a property the player changed on a serverside UI surface to that surface, on the world's thread: the open
 * page or the HUD widget the packet names. A change for a surface that is no longer shown is dropped.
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
   }

   private void handle(
      @Nonnull NotifyServersideUIPropertyChanged packet,
      @Nonnull PlayerRef playerRef,
      @Nonnull Ref<EntityStore> ref,
      @Nonnull World world,
      @Nonnull Store<EntityStore> store
   ) {
      Player player = store.getComponent(ref, Player.getComponentType());
      if (player == null) {
         return;
      }

      UISurface surface = packet.kind == UISurfaceKind.Page ? player.getPageManager().getPage() : player.getHudManager().getWidget(packet.id);
      if (surface != null && surface.getId().equals(packet.id)) {
         surface.onPropertyChanged(packet.propertyName, packet.newValue, packet.context);
      }
   }
}
