/*
 * Checks the server player list: each player added through join receives an
 * UpdateServerPlayerListEntry for every listed player, and Spectating or nameplate colour changes
 * are pushed to the others. The join helper adds the entity, links the PlayerRef to it and adds it
 * to the Universe, and only then dispatches PlayerConnectEvent on the server's event bus. Each
 * player's outgoing packets are captured in its own list through its PacketHandler, so assertions
 * compare whole packet sequences or their last packet.
 */
package com.hypixel.hytale.server.core.modules.serverplayerlist;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.interface_.UpdateServerPlayerListEntry;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.nameplate.NameColor;
import com.hypixel.hytale.server.core.entity.nameplate.Nameplate;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.Spectating;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ServerPlayerListModuleTest {
   @TempDir
   Path dir;

   @Test
   void joiningPlayersGetTheListAndChangesReachEveryone() throws Exception {
      HytaleServer server = new HytaleServer(this.dir.resolve("config.json"));
      Universe universe = new Universe(this.dir);
      PluginManager plugins = new PluginManager();
      plugins.setup(List.of(EntityModule.class, ServerPlayerListModule.class));
      try {
         Store<EntityStore> store = new World("test", this.dir, new WorldConfig()).getEntityStore().getStore();
         List<Packet> toAlice = new ArrayList<>();
         List<Packet> toBob = new ArrayList<>();
         PlayerRef alice = join(server, universe, store, "alice", NameColor.Teal, toAlice);
         PlayerRef bob = join(server, universe, store, "bob", null, toBob);
         UpdateServerPlayerListEntry aliceEntry = new UpdateServerPlayerListEntry(alice.getUuid(), "alice", NameColor.Teal.toColor(), false);
         // Bob joined with a null colour, so his entry carries a null colour.
         UpdateServerPlayerListEntry bobEntry = new UpdateServerPlayerListEntry(bob.getUuid(), "bob", null, false);
         // Alice joins alone and gets only her own entry; when Bob joins, he gets Alice's entry
         // and his own, and Alice gets Bob's.
         assertEquals(List.of(aliceEntry, bobEntry), toAlice);
         assertEquals(List.of(aliceEntry, bobEntry), toBob);

         store.ensureComponent(bob.getReference(), Spectating.getComponentType());
         bobEntry.spectating = true;
         // No tick runs between adding Spectating and this check, so the spectating change is
         // expected to be sent to Alice at once.
         assertEquals(bobEntry, toAlice.getLast());

         store.getComponent(alice.getReference(), Nameplate.getComponentType()).setColor(NameColor.Ember);
         // Unlike the Spectating change, the colour change needs a tick before Bob receives the
         // updated entry.
         store.tick(0.05F);
         aliceEntry.nameColor = NameColor.Ember.toColor();
         assertEquals(aliceEntry, toBob.getLast());
      } finally {
         plugins.shutdown();
      }
   }

   private static PlayerRef join(HytaleServer server, Universe universe, Store<EntityStore> store, String name, NameColor color, List<Packet> sent) {
      PlayerRef playerRef = new PlayerRef(UUID.randomUUID(), name, new PacketHandler(sent::add));
      Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
      holder.addComponent(PlayerRef.getComponentType(), playerRef);
      holder.addComponent(Player.getComponentType(), new Player());
      Nameplate nameplate = new Nameplate();
      nameplate.setColor(color);
      // Called right after setting the starting colour, so that only the later setColor(Ember) is
      // left outdated when the test ticks.
      nameplate.consumeColorOutdated();
      holder.addComponent(Nameplate.getComponentType(), nameplate);
      Ref<EntityStore> ref = store.addEntity(holder, AddReason.SPAWN);
      playerRef.setReference(ref);
      universe.addPlayer(playerRef);
      // The connect event is dispatched by hand, after the player is in the Universe, because no
      // network connection exists here.
      server.getEventBus().<PlayerConnectEvent, PlayerConnectEvent>dispatchFor(PlayerConnectEvent.class).dispatch(new PlayerConnectEvent(playerRef));
      return playerRef;
   }
}
