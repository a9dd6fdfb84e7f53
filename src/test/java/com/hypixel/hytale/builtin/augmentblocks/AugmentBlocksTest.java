package com.hypixel.hytale.builtin.augmentblocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.hypixel.hytale.builtin.BuiltinTestServer;
import com.hypixel.hytale.builtin.augmentblocks.ui.AugmentUpgradePage;
import com.hypixel.hytale.builtin.crafting.CraftingPlugin;
import com.hypixel.hytale.builtin.gameflags.GameFlagsPlugin;
import com.hypixel.hytale.builtin.gameflags.GameFlagsResource;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An augment block entering a world is brought up to the shared progression of its key; each upgrade takes the level's
 * cost from the player and raises the progression, while a level whose tags the block lacks stays locked.
 */
class AugmentBlocksTest {
   private static final String BLOCK = """
      {"ProgressionKey": "Forge", "Levels": [
         {"Cost": [{"ItemId": "Ingot", "Quantity": 2}]},
         {"Cost": [{"ItemId": "Ingot", "Quantity": 2}], "RequiredTags": ["Fire"]},
         {"Cost": [{"ItemId": "Ingot", "Quantity": 2}]}]}""";
   @TempDir
   Path dir;

   @Test
   void upgradesFollowAndRaiseTheSharedProgression() throws Exception {
      try (BuiltinTestServer server = new BuiltinTestServer(this.dir, GameFlagsPlugin.class, CraftingPlugin.class, AugmentBlocksPlugin.class)) {
         GameFlagsResource.get().setLevel("Forge", 1);
         AugmentBlock block = AugmentBlock.CODEC.decode(BsonDocument.parse(BLOCK), new ExtraInfo());
         Ref<EntityStore> player = server.player.getReference();
         Ref<ChunkStore> blockRef = server.onWorld(() -> {
            Holder<ChunkStore> holder = ChunkStore.REGISTRY.newHolder();
            holder.addComponent(AugmentBlock.getComponentType(), block);
            Store<EntityStore> store = player.getStore();
            InventoryComponent.getCombined(store, player, InventoryComponent.HOTBAR_FIRST).setItemStack(3, new ItemStack("Ingot", 5));
            return server.world.getChunkStore().getStore().addEntity(holder, AddReason.LOAD);
         });
         assertEquals(1, block.getCurrentLevel());

         List<AugmentUpgrades.Result> results = server.onWorld(() -> {
            Store<EntityStore> store = player.getStore();
            AugmentUpgrades.Result locked = AugmentUpgrades.tryUpgrade(player, store, blockRef, block);
            block.grantTags(new String[]{"Fire"});
            return List.of(
               locked,
               AugmentUpgrades.tryUpgrade(player, store, blockRef, block),
               AugmentUpgrades.tryUpgrade(player, store, blockRef, block),
               AugmentUpgrades.tryUpgrade(player, store, blockRef, block)
            );
         });
         assertEquals(
            List.of(AugmentUpgrades.Result.RequirementsNotMet, AugmentUpgrades.Result.Upgraded, AugmentUpgrades.Result.Upgraded, AugmentUpgrades.Result.FullyUpgraded),
            results
         );
         assertEquals(3, block.getCurrentLevel());
         assertEquals(3, GameFlagsResource.get().getLevel("Forge"));
         ItemStack left = server.onWorld(() -> InventoryComponent.getCombined(player.getStore(), player, InventoryComponent.HOTBAR_FIRST).getItemStack(3));
         assertEquals(1, left.getQuantity());
         assertEquals("server.customUI.augmentable.locked", AugmentUpgradePage.statusOf(AugmentUpgrades.Result.RequirementsNotMet, 2).toPlainText());
         assertNull(AugmentUpgradePage.statusOf(AugmentUpgrades.Result.FullyUpgraded, 3));
         BuiltinTestServer.await(() -> Files.exists(server.resources.resolve("GameFlags.json")));
      }
   }
}
