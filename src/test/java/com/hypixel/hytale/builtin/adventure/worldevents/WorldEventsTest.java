/*
 * The first test writes a gameplay config listing a random UUID under GlobalEvents and boots a
 * server with WorldEventsPlugin. It loads that config, then starts and stops the event, reading
 * the world's ActiveWorldEvents resource on the world thread. The second test calls
 * LegacyEventsMigration.run on plain files, with no server at all.
 */
package com.hypixel.hytale.builtin.adventure.worldevents;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.BuiltinTestServer;
import com.hypixel.hytale.server.core.asset.type.gameplay.GameplayConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A global world event started through the manager is saved and runs in every world whose gameplay config lists it,
 * until it is stopped; the legacy events file is moved into the universe resources, a corrupt copy set aside.
 */
class WorldEventsTest {
   @TempDir
   Path dir;

   @Test
   void globalEventRunsInTheWorldsThatListIt() throws Exception {
      UUID id = UUID.randomUUID();
      Path gameplay = Files.createDirectories(this.dir.resolve("gameplay"));
      Files.writeString(gameplay.resolve("Default.json"), "{\"Plugin\": {\"WorldEvents\": {\"GlobalEvents\": [{\"Id\": \"" + id + "\"}]}}}");
      try (BuiltinTestServer server = new BuiltinTestServer(this.dir, WorldEventsPlugin.class)) {
         // The config is loaded only once the server is up, as its own "test" pack.
         GameplayConfig.getAssetStore().loadAssetsFromDirectory("test", gameplay);

         assertTrue(GlobalWorldEventManager.startEvent(id));
         // Starting an event that is already running returns false.
         assertFalse(GlobalWorldEventManager.startEvent(id));
         // The world picks the event up asynchronously, so the test waits before asserting it is
         // the only one running.
         BuiltinTestServer.await(() -> running(server).contains(id));
         assertEquals(List.of(id), running(server));
         BuiltinTestServer.await(() -> Files.exists(server.resources.resolve("GlobalWorldEvents.json")));
         assertTrue(Files.readString(server.resources.resolve("GlobalWorldEvents.json")).contains(id.toString()));

         assertTrue(GlobalWorldEventManager.stopEvent(id));
         BuiltinTestServer.await(() -> running(server).isEmpty());
         assertEquals(List.of(), running(server));
      }
   }

   @Test
   void legacyFileMovesIntoTheResourceFolder() throws Exception {
      Path universe = Files.createDirectories(this.dir.resolve("universe"));
      Path resources = this.dir.resolve("resources");
      Files.writeString(universe.resolve("events.json"), "{\"Events\": [\"" + UUID.randomUUID() + "\"]}");
      // A truncated backup that cannot be parsed; the migration renames it with a .corrupt suffix.
      Files.writeString(universe.resolve("events.json.bak"), "{\"Events\": [");
      // The test never creates resources, so the migration creates it before writing
      // GlobalWorldEvents.json there.
      LegacyEventsMigration.run(universe, resources);
      assertTrue(Files.exists(resources.resolve("GlobalWorldEvents.json")));
      assertTrue(Files.exists(universe.resolve("events.json.bak.corrupt")));
      // The original events file is gone after the move.
      assertFalse(Files.exists(universe.resolve("events.json")));
   }

   private static List<UUID> running(BuiltinTestServer server) {
      try {
         return server.onWorld(
            () -> server.world.getEntityStore().getStore().getResource(ActiveWorldEvents.getResourceType()).getEvents().stream().map(event -> event.uuid).toList()
         );
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }
}
