/*
 * Loads the server config from a missing file, checks that the defaults are written out, then
 * tracks which changes mark it dirty so that saveIfChanged writes exactly once per change.
 */
package com.hypixel.hytale.server.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HytaleServerConfigTest {
   @Test
   void absentFileGetsDefaultsAndChangesAreSavedOnce(@TempDir Path dir) throws IOException {
      Path file = dir.resolve("config.json");
      // Loading a missing file creates it with the default sections below, compared as parsed
      // documents so formatting and key order don't matter.
      HytaleServerConfig config = HytaleServerConfig.load(file);
      assertEquals(
         BsonDocument.parse(
            "{\"WorkPool\": {}, \"Scheduler\": {}, \"Defaults\": {\"World\": \"default\", \"CrashRecovery\": {}}, \"Backup\": {},"
               + " \"RequireJoinPermission\": false, \"UniverseResourceStorage\": {\"Type\": \"Default\"}}"
         ),
         BsonDocument.parse(Files.readString(file))
      );
      // Nothing changed since the load wrote the file, so nothing is saved.
      assertFalse(config.saveIfChanged(file));

      config.getSchedulerConfig().setMaxThreads(4);
      config.getWorkPoolConfig().setMaxThreads(0);
      // The first save after the two setters writes and clears the changed state, so the second
      // one returns false.
      assertTrue(config.saveIfChanged(file));
      assertFalse(config.saveIfChanged(file));

      HytaleServerConfig reloaded = HytaleServerConfig.load(file);
      assertEquals(4, reloaded.getSchedulerConfig().getMaxThreads());
      // The 0 set above comes back as 1, so a zero thread count is raised to one between setting
      // and reloading.
      assertEquals(1, reloaded.getWorkPoolConfig().getMaxThreads());
      // The loaded sections flag their changes on the loaded config.
      reloaded.getWorkPoolConfig().setMaxThreads(2);
      assertTrue(reloaded.saveIfChanged(file));
   }
}
