/*
 * Runs as a core plugin that keeps clients' server player lists in step. setup registers two
 * entity systems, for nameplate colour and spectating changes, plus a connect listener. Each path
 * builds an UpdateServerPlayerListEntry from the player's uuid, username, nameplate colour and
 * Spectating component and writes it to connections. The constructor sets the static instance, so
 * get returns null until the plugin is built.
 */
package com.hypixel.hytale.server.core.modules.serverplayerlist;

import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.UpdateServerPlayerListEntry;
import com.hypixel.hytale.server.core.entity.nameplate.NameColor;
import com.hypixel.hytale.server.core.entity.nameplate.Nameplate;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.Spectating;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Keeps every player's server player list current: a joining player gets everyone's entry and everyone gets the
 * joining player's; a player's entry is sent again when their name colour or spectating state changes.
 */
public class ServerPlayerListModule extends JavaPlugin {
   /**
    * Built as a core plugin that depends on EntityModule, the module whose Spectating component
    * this code reads.
    */
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(ServerPlayerListModule.class).depends(EntityModule.class).build();
   private static ServerPlayerListModule instance;

   public ServerPlayerListModule(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   public static ServerPlayerListModule get() {
      return instance;
   }

   @Override
   protected void setup() {
      this.getEntityStoreRegistry().registerSystem(new ServerPlayerListSystems.OnNameplateColorChange());
      this.getEntityStoreRegistry().registerSystem(new ServerPlayerListSystems.OnSpectatingChange());
      this.getEventRegistry().register(PlayerConnectEvent.class, this::onPlayerConnect);
   }

   private void onPlayerConnect(@Nonnull PlayerConnectEvent event) {
      PlayerRef joined = event.getPlayerRef();
      for (PlayerRef other : Universe.get().getPlayers()) {
         // Compared by reference, so the joining player is not sent their own entry in this loop.
         // The broadcast that follows reaches every player listed by the universe.
         if (other != joined) {
            joined.getPacketHandler().write(entry(other, isSpectating(other)));
         }
      }

      this.broadcastListEntry(joined);
   }

   /** Sends the player's entry, with the spectating state their entity has now, to every player. */
   public void broadcastListEntry(@Nonnull PlayerRef playerRef) {
      // Reads the Spectating component now, for callers that have no state to pass in.
      this.broadcastListEntry(playerRef, isSpectating(playerRef));
   }

   /** Sends the player's entry with the given spectating state to every player. */
   public void broadcastListEntry(@Nonnull PlayerRef playerRef, boolean spectating) {
      // Builds the packet once and writes the same object to every receiver.
      UpdateServerPlayerListEntry packet = entry(playerRef, spectating);
      for (PlayerRef receiver : Universe.get().getPlayers()) {
         receiver.getPacketHandler().write(packet);
      }
   }

   @Nonnull
   private static UpdateServerPlayerListEntry entry(@Nonnull PlayerRef playerRef, boolean spectating) {
      // A player without an entity ref, or without a Nameplate, gets a null colour in the entry
      // rather than a failure.
      Ref<EntityStore> ref = playerRef.getReference();
      Nameplate nameplate = ref != null ? ref.getStore().getComponentConcurrent(ref, Nameplate.getComponentType()) : null;
      NameColor color = nameplate != null ? nameplate.getColor() : null;
      // The colour is converted with toColor only when it is present. The uuid and username come
      // from the PlayerRef, not from the entity.
      return new UpdateServerPlayerListEntry(playerRef.getUuid(), playerRef.getUsername(), color != null ? color.toColor() : null, spectating);
   }

   private static boolean isSpectating(@Nonnull PlayerRef playerRef) {
      Ref<EntityStore> ref = playerRef.getReference();
      // A player with no entity ref counts as not spectating, so an entry can still be built for
      // them.
      if (ref == null) {
         return false;
      }

      Store<EntityStore> store = ref.getStore();
      // Spectating is a presence check; none of the component's fields are read.
      return store.getComponentConcurrent(ref, Spectating.getComponentType()) != null;
   }
}
