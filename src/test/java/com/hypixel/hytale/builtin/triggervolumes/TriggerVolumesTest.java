/*
 * Loads two effect assets from JSON into the trigger-volume plugin's store. On the world thread it
 * registers three volumes with the plugin's manager and sends a signal decoded from BSON. Only the
 * volume whose tag matches the signal's key and lies within its radius runs its effect. The test
 * then checks the world time: paused, and at the start of hour 6.
 */
package com.hypixel.hytale.builtin.triggervolumes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.builtin.BuiltinTestServer;
import com.hypixel.hytale.builtin.augmentblocks.config.TriggerVolumeSignal;
import com.hypixel.hytale.builtin.triggervolumes.asset.TriggerEffectAsset;
import com.hypixel.hytale.builtin.triggervolumes.effect.builtin.TimeEffect;
import com.hypixel.hytale.builtin.triggervolumes.manager.TriggerVolumeManager;
import com.hypixel.hytale.builtin.triggervolumes.manager.VolumeEntry;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.modules.time.WorldTimeResource;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;

import org.bson.BsonDocument;
import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An augment signal reaches the tagged trigger volumes within its radius, whose effect assets then run: here a time
 * effect that sets the world's time of day and pauses it.
 */
class TriggerVolumesTest {
   @TempDir
   Path dir;

   @Test
   void signalRunsTheTimeEffectOfTheVolumesInRange() throws Exception {
      Path effects = Files.createDirectories(this.dir.resolve("effects"));
      Files.writeString(effects.resolve("SetDawn.json"), """
         {"Effects": [{"Type": "Time", "Mode": "SET", "TargetHour": 6, "PauseOnComplete": true}, {"Type": "NoSuchEffect"}]}""");
      Files.writeString(effects.resolve("SetDusk.json"), """
         {"Effects": [{"Type": "Time", "TargetHour": 18}]}""");
      try (BuiltinTestServer server = new BuiltinTestServer(this.dir, TriggerVolumesPlugin.class)) {
         TriggerVolumesPlugin plugin = TriggerVolumesPlugin.get();
         AssetRegistry.getAssetStore(TriggerEffectAsset.class).loadAssetsFromDirectory("test", effects);
         TriggerEffectAsset dawn = plugin.getEffectAssetMap().getAsset("SetDawn");
         assertEquals(1, dawn.getEffects().length);
         assertInstanceOf(TimeEffect.class, dawn.getEffects()[0]);

         // The signal matches volumes tagged "door" within 10 blocks of where it is sent.
         TriggerVolumeSignal signal = TriggerVolumeSignal.CODEC.decode(BsonDocument.parse("{\"MatchKey\": \"door\", \"Radius\": 10.0}"), new ExtraInfo());
         server.onWorld(() -> {
            Store<EntityStore> store = server.world.getEntityStore().getStore();
            TriggerVolumeManager manager = store.getResource(plugin.getManagerResourceType());
            // Tagged door and 3 blocks from the send point, so SetDawn runs.
            manager.addVolume(new VolumeEntry(UUID.randomUUID(), new Vector3d(3.0, 64.0, 0.0), Map.of("door", "a"), "SetDawn"));
            // In range but tagged gate, so it does not match and SetDusk is not run.
            manager.addVolume(new VolumeEntry(UUID.randomUUID(), new Vector3d(3.0, 64.0, 0.0), Map.of("gate", "a"), "SetDusk"));
            // Tagged door but 300 blocks away, outside the radius of 10.
            manager.addVolume(new VolumeEntry(UUID.randomUUID(), new Vector3d(300.0, 64.0, 0.0), Map.of("door", "b"), "SetDusk"));
            signal.send(store, server.player.getReference(), new Vector3d(0.0, 64.0, 0.0));
            return null;
         });

         // The effect applies on the world after send returns, so the test polls until time is
         // paused, which only SetDawn's PauseOnComplete does.
         BuiltinTestServer.await(() -> server.world.getWorldConfig().isGameTimePaused());
         assertTrue(server.world.getWorldConfig().isGameTimePaused());
         long secondOfDay = server.onWorld(
            () -> server.world.getEntityStore().getStore().getResource(WorldTimeResource.getResourceType()).getGameTime().getEpochSecond() % WorldTimeResource.SECONDS_PER_DAY
         );
         assertEquals(6 * 3600L, secondOfDay);
      }
   }
}
