/*
 * Boots a BuiltinTestServer with a joined player, writes effects, interactions and root
 * interactions into a pack in the temporary directory, loads it, and sends StartInteractionChain
 * packets to the player's connection as raw bytes. Each root applies an effect, so has() can read
 * the result from the player's EffectControllerComponent on the world thread. Chains run on the
 * world rather than on the test thread, so the tests wait with BuiltinTestServer.await. The last
 * test attaches a handler to the module's logger to catch the refusal of an unknown root index.
 */
package com.hypixel.hytale.server.core.entity;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.BuiltinTestServer;
import com.hypixel.hytale.builtin.augmentblocks.AugmentBlocksPlugin;
import com.hypixel.hytale.builtin.crafting.CraftingPlugin;
import com.hypixel.hytale.builtin.gameflags.GameFlagsPlugin;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.packets.interaction.StartInteractionChain;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.foreign.MemorySegment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The joined player's start packets run root chains on its interaction manager.
 */
class InteractionManagerTest {
   @TempDir
   Path dir;
   private BuiltinTestServer server;
   private Ref<EntityStore> player;

   @BeforeEach
   void start() throws Exception {
      // A fresh server for each test; stop() closes it.
      this.server = new BuiltinTestServer(this.dir, InteractionModule.class, GameFlagsPlugin.class, CraftingPlugin.class, AugmentBlocksPlugin.class);
      this.player = this.server.player.getReference();
      // All files must be written before loadAssetPack is called. Each lands under
      // pack/Server/<path>.
      write("Entity/Effects/Marked.json", "{\"Duration\": 30}");
      write("Entity/Effects/Done.json", "{\"Duration\": 30}");
      write("Item/Interactions/Mark.json", "{\"Type\": \"ApplyEffect\", \"EffectId\": \"Marked\"}");
      write("Item/Interactions/Finish.json", "{\"Type\": \"ApplyEffect\", \"EffectId\": \"Done\"}");
      write("Item/Interactions/OnAugment.json", "{\"Type\": \"AugmentCondition\"}");
      // Root_Mark's cooldown is what the third test relies on.
      write("Item/RootInteractions/Root_Mark.json", "{\"Interactions\": [\"Mark\"], \"Cooldown\": {\"Cooldown\": 60}}");
      write("Item/RootInteractions/Root_Finish.json", "{\"Interactions\": [\"Finish\"]}");
      // OnAugment runs before Mark, so a failed condition stops Mark from running.
      write("Item/RootInteractions/Root_Augment_Mark.json", "{\"Interactions\": [\"OnAugment\", \"Mark\"]}");
      AssetModule.get().loadAssetPack(this.dir.resolve("pack"));
   }

   @AfterEach
   void stop() {
      this.server.close();
   }

   @Test
   void anInstantInteractionRunsOnThePlayer() throws Exception {
      this.send("Root_Mark");
      BuiltinTestServer.await(() -> this.has("Marked"));
      assertTrue(this.has("Marked"));
   }

   @Test
   void aFailedInteractionEndsTheChain() throws Exception {
      // Without a targeted augment block the condition fails, so Mark never runs.
      this.send("Root_Augment_Mark");
      // Root_Finish acts as a marker: once Done appears, the earlier chain has been handled, so
      // the absence of Marked means something.
      this.send("Root_Finish");
      BuiltinTestServer.await(() -> this.has("Done"));
      assertTrue(this.has("Done"));
      assertFalse(this.has("Marked"));
   }

   @Test
   void theRootsCooldownBlocksASecondStart() throws Exception {
      this.send("Root_Mark");
      BuiltinTestServer.await(() -> this.has("Marked"));
      // Removes Marked on the world thread, so a second application would show up again.
      this.server.onWorld(() -> this.effects().getActiveEffects().remove(EntityEffect.getAssetMap().getIndex("Marked")));
      // This start falls within Root_Mark's cooldown. Root_Finish follows so the wait has
      // something to end on.
      this.send("Root_Mark");
      this.send("Root_Finish");
      BuiltinTestServer.await(() -> this.has("Done"));
      assertFalse(this.has("Marked"));
   }

   @Test
   void anUnknownRootIndexIsRefused() throws Exception {
      List<LogRecord> records = new CopyOnWriteArrayList<>();
      // The handler goes on the logger named after the module's logger and is removed in finally,
      // so it never collects records for other tests.
      Logger logger = Logger.getLogger(InteractionModule.get().getLogger().getName());
      Handler handler = new Handler() {
         @Override
         public void publish(LogRecord record) {
            records.add(record);
         }

         @Override
         public void flush() {
         }

         @Override
         public void close() {
         }
      };
      logger.addHandler(handler);
      try {
         // 9999 is passed as a raw root index, skipping the name lookup.
         this.send(new StartInteractionChain(InteractionType.Primary, 9999, -1, null));
         BuiltinTestServer.await(() -> !records.isEmpty());
         assertTrue(records.getFirst().getMessage().contains("no root interaction has index 9999"));
      } finally {
         logger.removeHandler(handler);
      }
   }

   private void send(String rootId) {
      // Turns the root's name into its index before sending.
      this.send(new StartInteractionChain(InteractionType.Primary, RootInteraction.getRootInteractionIdOrUnknown(rootId), -1, null));
   }

   /** Hands the packet's bytes to the player's connection. */
   private void send(StartInteractionChain packet) {
      // A heap buffer sized by computeSize; the packet is written at offset 0 and handed over with
      // its PACKET_ID as if the connection had received it.
      MemorySegment body = MemorySegment.ofArray(new byte[packet.computeSize()]);
      packet.serialize(body, 0);
      this.server.player.getPacketHandler().handle(StartInteractionChain.PACKET_ID, body);
   }

   /**
    * Reads on the world thread. Checked exceptions are wrapped so the method can be used inside
    * await's condition.
    */
   private boolean has(String effectId) {
      try {
         return this.server.onWorld(() -> this.effects().getActiveEffects().containsKey(EntityEffect.getAssetMap().getIndex(effectId)));
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   private EffectControllerComponent effects() {
      // Fails the test when the player has no effect component.
      EffectControllerComponent effects = this.player.getStore().getComponent(this.player, EffectControllerComponent.getComponentType());
      assertNotNull(effects);
      return effects;
   }

   private void write(String path, String json) throws Exception {
      Path file = this.dir.resolve("pack").resolve("Server").resolve(path);
      Files.createDirectories(file.getParent());
      Files.writeString(file, json);
   }
}
