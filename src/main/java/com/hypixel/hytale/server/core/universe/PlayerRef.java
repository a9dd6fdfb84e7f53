/*
 * Represents a connected player as an entity component that also acts as a command sender. Chat
 * goes out as packets through its packet handler, and permission and group checks go by UUID to
 * the PermissionsModule instance. The entity reference is set and cleared from outside, and clone
 * returns this same object, so every copy of the component is still the one player.
 */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.packets.interface_.ChatType;
import com.hypixel.hytale.protocol.packets.interface_.ServerMessage;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandSender;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.entity.player.ChunkTracker;
import com.hypixel.hytale.server.core.permissions.PermissionsModule;
import com.hypixel.hytale.server.core.universe.world.WorldMapTracker;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A connected player: its identity, its connection, its entity in the world it is in, and the trackers of what it
 * sees and what its map needs. The same chunk tracker is the ChunkTracker component of the player's entity. It is also
 * the component that marks a player's entity.
 */
public class PlayerRef implements Component<EntityStore>, CommandSender {
   /**
    * Registered when the class is first loaded; the default factory yields null rather than an
    * instance.
    */
   private static final ComponentType<EntityStore, PlayerRef> COMPONENT_TYPE = EntityStore.REGISTRY.registerComponent(PlayerRef.class, () -> null);
   @Nonnull
   private final UUID uuid;
   @Nonnull
   private final String username;
   @Nonnull
   private final PacketHandler packetHandler;
   /**
    * Made once per player and final, so the same tracker is kept for the whole connection.
    */
   private final ChunkTracker chunkTracker = new ChunkTracker();
   private final WorldMapTracker worldMapTracker = new WorldMapTracker();
   @Nullable
   private volatile Ref<EntityStore> reference;

   public PlayerRef(@Nonnull UUID uuid, @Nonnull String username, @Nonnull PacketHandler packetHandler) {
      this.uuid = uuid;
      this.username = username;
      this.packetHandler = packetHandler;
   }

   @Nonnull
   public static ComponentType<EntityStore, PlayerRef> getComponentType() {
      return COMPONENT_TYPE;
   }

   @Nonnull
   public UUID getUuid() {
      return this.uuid;
   }

   @Nonnull
   public String getUsername() {
      return this.username;
   }

   /**
    * The player's entity, or null while it is in no world.
    */
   @Nullable
   public Ref<EntityStore> getReference() {
      return this.reference;
   }

   public void setReference(@Nullable Ref<EntityStore> reference) {
      this.reference = reference;
   }

   /** Sends the message to the player as a chat message. */
   @Override
   public void sendMessage(@Nonnull Message message) {
      // Always sent on the Chat channel, carrying the message's formatted form.
      this.packetHandler.write(new ServerMessage(ChatType.Chat, message.getFormattedMessage()));
   }

   @Override
   public boolean hasPermission(@Nonnull String permission) {
      // A permission that was not granted gives false. The module must exist already, because
      // get() returns null until it is constructed.
      return PermissionsModule.get().hasPermission(this.uuid, permission, false);
   }

   @Override
   public boolean isInPermissionGroup(@Nonnull String group) {
      // Each call asks the module for a fresh snapshot of the groups.
      return PermissionsModule.get().getGroupsForUser(this.uuid).contains(group);
   }

   @Nonnull
   public PacketHandler getPacketHandler() {
      return this.packetHandler;
   }

   @Nonnull
   public ChunkTracker getChunkTracker() {
      return this.chunkTracker;
   }

   @Nonnull
   public WorldMapTracker getWorldMapTracker() {
      return this.worldMapTracker;
   }

   /**
    * One player has one PlayerRef, so the component is shared, not copied.
    */
   @Nonnull
   @Override
   public Component<EntityStore> clone() {
      // Returning this rather than a copy means every store holding the component shares one
      // reference, trackers and handler.
      return this;
   }
}
