/*
 * Spawns a boss entity with a network id and display name, plus a separate encounter entity whose
 * EncounterBossBarState tracks that boss. It then checks the UpdateBossBar packets recorded for
 * the player. The first packet must carry the boss's network id, its name and the hard-mode flag
 * given to setTracked, and a pause afterwards confirms no second show follows. Removing the boss
 * entity must yield a second packet that removes the bar for the same id with hard mode off.
 */
package com.hypixel.hytale.builtin.encountermanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.BuiltinTestServer;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.UpdateBossBar;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.entity.component.DisplayNameComponent;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An encounter shows its boss's bar, named after the boss, to the players of its world once, and hides it when the
 * boss is gone.
 */
class EncounterBossBarStateTest {
   @TempDir
   Path dir;

   @Test
   void bossBarFollowsTheTrackedBoss() throws Exception {
      try (BuiltinTestServer server = new BuiltinTestServer(this.dir, EncounterManagerPlugin.class)) {
         Ref<EntityStore> boss = server.onWorld(() -> {
            Store<EntityStore> store = server.world.getEntityStore().getStore();
            Holder<EntityStore> bossHolder = EntityStore.REGISTRY.newHolder();
            // The id is taken from the world's entity store; it is read back from the component
            // later and compared with the packets.
            bossHolder.addComponent(NetworkId.getComponentType(), new NetworkId(server.world.getEntityStore().takeNextNetworkId()));
            bossHolder.addComponent(DisplayNameComponent.getComponentType(), new DisplayNameComponent(Message.raw("Golem")));
            Ref<EntityStore> bossRef = store.addEntity(bossHolder, AddReason.SPAWN);
            EncounterBossBarState state = new EncounterBossBarState();
            // Tracks the boss with a random UUID and hard mode on; the first packet's hardMode is
            // expected to mirror that flag.
            state.setTracked(bossRef, UUID.randomUUID(), null, true);
            Holder<EntityStore> encounter = EntityStore.REGISTRY.newHolder();
            encounter.addComponent(EncounterBossBarState.getComponentType(), state);
            store.addEntity(encounter, AddReason.SPAWN);
            return bossRef;
         });
         int bossId = server.onWorld(() -> boss.getStore().getComponent(boss, NetworkId.getComponentType()).getId());
         BuiltinTestServer.await(() -> bars(server).size() == 1);
         // Waits past the first packet, so a repeated show would be caught by the size check that
         // follows.
         Thread.sleep(200L);
         List<UpdateBossBar> shown = bars(server);
         assertEquals(1, shown.size());
         assertEquals(bossId, shown.get(0).entityNetworkId);
         assertEquals("Golem", shown.get(0).name.rawText);
         assertTrue(shown.get(0).hardMode);

         // The boss is removed, not the encounter, so the state must react to its tracked
         // reference disappearing.
         server.onWorld(() -> boss.getStore().removeEntity(boss, RemoveReason.REMOVE));
         BuiltinTestServer.await(() -> bars(server).size() == 2);
         UpdateBossBar hidden = bars(server).get(1);
         assertTrue(hidden.remove);
         assertEquals(bossId, hidden.entityNetworkId);
         assertFalse(hidden.hardMode);
      }
   }

   /**
    * Builds a fresh list, in recorded order, of every UpdateBossBar sent so far.
    */
   private static List<UpdateBossBar> bars(BuiltinTestServer server) {
      return server.sent.stream().filter(UpdateBossBar.class::isInstance).map(UpdateBossBar.class::cast).toList();
   }
}
