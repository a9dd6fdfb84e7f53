/*
 * Runs the block health module on a started world with a fake player that records its packets. It
 * checks the health values damageBlock returns, the UpdateBlockDamage packets sent, and the
 * section's health entries. Every change runs on the world's thread through onWorld, while
 * Thread.sleep lets real time pass between steps so the module's timers act. Regeneration is
 * triggered by moving a stored last-damage time six seconds back rather than by waiting.
 */
package com.hypixel.hytale.server.core.modules.blockhealth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.world.UpdateBlockDamage;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.LegacyModule;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.migrations.MigrationModule;
import com.hypixel.hytale.server.core.modules.time.TimeModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.storage.provider.EmptyChunkStorageProvider;
import com.hypixel.hytale.server.core.universe.world.worldgen.TestWorldGen;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * On a running world: damage is replicated with its delta, a fragile block breaks at the first hit until its timer runs
 * out, and a block heals at 0.1 per second only once it has gone 5 seconds without damage, dropped when whole.
 */
class BlockHealthModuleTest {
   @TempDir
   Path dir;
   private World world;
   private final PluginManager plugins = new PluginManager();

   @AfterEach
   void stop() {
      if (this.world != null) {
         this.world.stop().join();
      }
      this.plugins.shutdown();
   }

   @Test
   void damageFragilityAndRegeneration() throws Exception {
      new HytaleServer(this.dir.resolve("config.json"));
      this.plugins.setup(List.of(LegacyModule.class, MigrationModule.class, BlockModule.class, EntityModule.class, TimeModule.class, BlockHealthModule.class));
      WorldConfig config = new WorldConfig();
      config.setChunkStorageProvider(new EmptyChunkStorageProvider());
      this.world = new World("test", this.dir.resolve("world"), config);
      this.world.start().get(10L, TimeUnit.SECONDS);
      ChunkStore chunks = this.world.getChunkStore();
      chunks.setGenerator(TestWorldGen.stoneAt(5, 10, 6));
      // Flag 4 loads the section ticking, as for a player nearby.
      Ref<ChunkStore> sectionRef = chunks.getChunkSectionReferenceAtBlockAsync(5, 10, 6, 4).get(10L, TimeUnit.SECONDS);
      BlockingQueue<Packet> sent = new LinkedBlockingQueue<>();
      PlayerRef player = new PlayerRef(UUID.randomUUID(), "tester", new PacketHandler(sent::add));
      this.onWorld(() -> {
         Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
         holder.addComponent(PlayerRef.getComponentType(), player);
         holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(5.0, 10.0, 6.0), new Rotation3f()));
         holder.addComponent(EntityModule.get().getChunkTrackerComponentType(), player.getChunkTracker());
         player.setReference(this.world.getEntityStore().getStore().addEntity(holder, AddReason.SPAWN));
         this.world.addPlayer(player);
         return null;
      });
      BlockHealthModule module = BlockHealthModule.get();
      // The health section of the stone's section is fetched once. Later world tasks act on it
      // directly.
      BlockHealthSection section = this.onWorld(() -> chunks.getStore().getComponent(sectionRef, module.getBlockHealthSectionComponentType()));

      // Fragile: the first hit breaks the block; once the timer ran out a hit takes only its damage.
      assertEquals(0.0F, this.onWorld(() -> {
         // Block (6, 10, 6) is made fragile with 0.2 before the hit, so a 0.1 hit leaves 0.0.
         section.makeFragile(6, 10, 6, 0.2F);
         return module.damageBlock(chunks, 6, 10, 6, 0.1F);
      }));
      // The fragile break is replicated too, with health 0.0.
      assertEquals(0.0F, next(sent, 6).health);
      // After 500 ms, a 0.1 hit on (7, 10, 6) leaves 1.0 - 0.1 = 0.9, and that block is not
      // fragile.
      Thread.sleep(500L);
      assertEquals(0.9F, this.onWorld(() -> module.damageBlock(chunks, 7, 10, 6, 0.1F)), 1.0E-6F);
      assertFalse(this.onWorld(() -> section.isFragile(ChunkUtil.indexBlock(7, 10, 6))));

      // A 0.3 hit on the whole block at (5, 10, 6) leaves 0.7. The packet carries the new health
      // and the change, -0.3.
      assertEquals(0.7F, this.onWorld(() -> module.damageBlock(chunks, 5, 10, 6, 0.3F)));
      UpdateBlockDamage damage = next(sent, 5);
      assertEquals(List.of(0.7F, -0.3F), List.of(damage.health, damage.delta));
      // 300 ms is well inside the 5 seconds, so the health is still 0.7.
      Thread.sleep(300L);
      int index = ChunkUtil.indexBlock(5, 10, 6);
      assertEquals(0.7F, this.onWorld(() -> section.getHealth((short) index)));

      // Five seconds after the last hit it heals by 0.1 per second of tick time, sent as positive deltas.
      this.onWorld(() -> {
         // Moving the last damage time 6 seconds back puts the block past the 5 second wait
         // without sleeping.
         BlockHealth health = section.healthEntries().get((short) index);
         health.setLastDamageTime(health.getLastDamageTime().minusSeconds(6L));
         return null;
      });
      UpdateBlockDamage heal = next(sent, 5);
      // One update heals at most 0.1 / 20 = 0.005, a twentieth of the per-second rate.
      assertTrue(heal.delta > 0.0F && heal.delta <= 0.1F / 20.0F, "delta " + heal.delta);
      assertTrue(heal.health > 0.7F);
      this.onWorld(() -> {
         // Health just below 1.0 reaches whole within the next 300 ms. The entry is then dropped,
         // and getHealth falls back to 1.0.
         section.healthEntries().get((short) index).setHealth(0.999F);
         return null;
      });
      Thread.sleep(300L);
      assertFalse(this.onWorld(() -> section.healthEntries().containsKey((short) index)));
      assertEquals(1.0F, this.onWorld(() -> section.getHealth((short) index)));
   }

   /**
    * Runs the supplier on the world as its Executor and waits at most ten seconds for the result.
    */
   private <T> T onWorld(Supplier<T> action) throws Exception {
      return CompletableFuture.supplyAsync(action, this.world).get(10L, TimeUnit.SECONDS);
   }

   /** The next damage update of the block at (x, 10, 6). */
   private static UpdateBlockDamage next(BlockingQueue<Packet> sent, int x) throws InterruptedException {
      // Polls in 100 ms steps for up to ten seconds. Damage packets for other blocks and all other
      // packets are taken off the queue and dropped.
      long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10L);
      while (System.nanoTime() < deadline) {
         if (sent.poll(100L, TimeUnit.MILLISECONDS) instanceof UpdateBlockDamage packet && packet.position.x == x) {
            return packet;
         }
      }

      throw new AssertionError("no damage update of the block was sent");
   }
}
