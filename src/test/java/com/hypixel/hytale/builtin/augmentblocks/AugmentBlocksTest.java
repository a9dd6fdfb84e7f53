/*
 * Runs augment block upgrades on a test server with the game flags, crafting and augment plugins.
 * The first test sets the Forge progression to level 1, adds a three-level block whose middle
 * level needs a Fire tag, and calls tryUpgrade directly on the world thread. It then checks the
 * results, the block's level, the shared flag level, the ingots left and the status text the page
 * derives from a result. The second test reaches the same upgrade through the UI: it builds the
 * page from its supplier with an interaction that targets the block and opens it. It then feeds
 * CustomPageEvent packets through the player's packet handler, using the data strings of the event
 * bindings the server sent.
 */
package com.hypixel.hytale.builtin.augmentblocks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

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
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.RoundTrip;
import com.hypixel.hytale.protocol.packets.interface_.CloseCustomPage;
import com.hypixel.hytale.protocol.packets.interface_.CustomPage;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageEvent;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.UIStringDataValue;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.entities.player.pages.CustomUIPage;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldgen.TestWorldGen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An augment block entering a world is brought up to the shared progression of its key; each upgrade takes the level's
 * cost from the player and raises the progression, while a level whose tags the block lacks stays locked.
 */
class AugmentBlocksTest {
   /**
    * Three levels that each cost two Ingot; only the second lists RequiredTags, so that level
    * stays locked until the block is granted Fire.
    */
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
         // Set before the block is added, so the block can pick up level 1 as it enters the world.
         GameFlagsResource.get().setLevel("Forge", 1);
         AugmentBlock block = AugmentBlock.CODEC.decode(BsonDocument.parse(BLOCK), new ExtraInfo());
         Ref<EntityStore> player = server.player.getReference();
         Ref<ChunkStore> blockRef = server.onWorld(() -> {
            Holder<ChunkStore> holder = ChunkStore.REGISTRY.newHolder();
            holder.addComponent(AugmentBlock.getComponentType(), block);
            Store<EntityStore> store = player.getStore();
            // Five ingots go in hotbar slot 3. The two successful upgrades at two each leave one,
            // which the quantity check below expects. That also shows the locked attempt and the
            // final attempt took nothing.
            InventoryComponent.getCombined(store, player, InventoryComponent.HOTBAR_FIRST).setItemStack(3, new ItemStack("Ingot", 5));
            // Added with LOAD. The level is asserted right after with no wait, so the block must
            // already match the shared progression when this world task returns.
            return server.world.getChunkStore().getStore().addEntity(holder, AddReason.LOAD);
         });
         assertEquals(1, block.getCurrentLevel());

         List<AugmentUpgrades.Result> results = server.onWorld(() -> {
            Store<EntityStore> store = player.getStore();
            // At level 1 the next level is the one that needs Fire, so this first attempt has to
            // fail without spending anything.
            AugmentUpgrades.Result locked = AugmentUpgrades.tryUpgrade(player, store, blockRef, block);
            // Granting the tag between attempts unlocks that level for the three calls that
            // follow.
            block.grantTags(new String[]{"Fire"});
            // All four attempts run back to back in one world task, against the same inventory and
            // block.
            return List.of(
               locked,
               AugmentUpgrades.tryUpgrade(player, store, blockRef, block),
               AugmentUpgrades.tryUpgrade(player, store, blockRef, block),
               AugmentUpgrades.tryUpgrade(player, store, blockRef, block)
            );
         });
         // The two Upgraded results take the block from 1 to 2 and then to 3. The fourth call
         // finds no level left and reports FullyUpgraded.
         assertEquals(
            List.of(AugmentUpgrades.Result.RequirementsNotMet, AugmentUpgrades.Result.Upgraded, AugmentUpgrades.Result.Upgraded, AugmentUpgrades.Result.FullyUpgraded),
            results
         );
         assertEquals(3, block.getCurrentLevel());
         // The shared Forge level is raised together with the block, from 1 to 3.
         assertEquals(3, GameFlagsResource.get().getLevel("Forge"));
         ItemStack left = server.onWorld(() -> InventoryComponent.getCombined(player.getStore(), player, InventoryComponent.HOTBAR_FIRST).getItemStack(3));
         assertEquals(1, left.getQuantity());
         // statusOf gives the locked message key for RequirementsNotMet at level 2, and no status
         // at all once the block is fully upgraded.
         assertEquals("server.customUI.augmentable.locked", AugmentUpgradePage.statusOf(AugmentUpgrades.Result.RequirementsNotMet, 2).toPlainText());
         assertNull(AugmentUpgradePage.statusOf(AugmentUpgrades.Result.FullyUpgraded, 3));
         // The raised flag level must eventually be written to GameFlags.json in the server's
         // resources directory, so the test waits for the file.
         BuiltinTestServer.await(() -> Files.exists(server.resources.resolve("GameFlags.json")));
      }
   }

   /**
    * The upgrade page opens on the player with its build and bindings; the player's Upgrade event raises the block a
    * level and sends the rebuilt page, whose Close event closes it.
    */
   @Test
   void upgradePageOpensOnThePlayerAndItsEventsUpgradeAndClose() throws Exception {
      try (BuiltinTestServer server = new BuiltinTestServer(this.dir, GameFlagsPlugin.class, CraftingPlugin.class, AugmentBlocksPlugin.class)) {
         // A single level costing two Ingot under the Mill key, so one Upgrade event is enough to
         // take the block to level 1.
         AugmentBlock block = AugmentBlock.CODEC.decode(BsonDocument.parse("{\"ProgressionKey\": \"Mill\", \"Levels\": [{\"Cost\": [{\"ItemId\": \"Ingot\", \"Quantity\": 2}]}]}"), new ExtraInfo());
         Ref<EntityStore> player = server.player.getReference();
         // A section with no block is absent, so the one the augment block sits in gets one.
         server.world.getChunkStore().setGenerator(TestWorldGen.stoneAt(0, 128, 0));
         // Blocks for up to ten seconds until the chunk holding (0, 128, 0) is generated and its
         // section reference exists.
         Ref<ChunkStore> sectionRef = server.world.getChunkStore().getChunkSectionReferenceAtBlockAsync(0, 128, 0).get(10L, TimeUnit.SECONDS);
         CustomUIPage page = server.onWorld(() -> {
            Store<EntityStore> store = player.getStore();
            // Exactly the two ingots the only level costs, in hotbar slot 0.
            InventoryComponent.getCombined(store, player, InventoryComponent.HOTBAR_FIRST).setItemStack(0, new ItemStack("Ingot", 2));
            // Makes sure the section carries a BlockComponentSection before the block entity that
            // refers to the section is added.
            server.world.getChunkStore().getStore().ensureAndGetComponent(sectionRef, BlockComponentSection.getComponentType());
            Holder<ChunkStore> holder = ChunkStore.REGISTRY.newHolder();
            holder.addComponent(BlockModule.BlockStateInfo.getComponentType(), new BlockModule.BlockStateInfo(ChunkUtil.indexBlock(0, 128, 0), sectionRef));
            holder.addComponent(AugmentBlock.getComponentType(), block);
            server.world.getChunkStore().getStore().addEntity(holder, AddReason.LOAD);
            // tryCreate receives this context; its target block is the only thing here that points
            // the page at the augment block.
            InteractionContext context = new InteractionContext(player, player, null, null);
            context.setTargetBlock(new BlockPosition(0, 128, 0));
            CustomUIPage upgradePage = new AugmentUpgradePage.Supplier().tryCreate(player, store, server.player, context);
            store.getComponent(player, Player.getComponentType()).getPageManager().openCustomPage(upgradePage);
            return upgradePage;
         });
         assertNotNull(page);
         // The first recorded CustomPage is the one openCustomPage sent. Its first command names
         // the UI file, and its first event binding carries the Upgrade action.
         CustomPage opened = pages(server).getFirst();
         assertEquals(CustomPageLifetime.CanDismissOrCloseThroughInteraction, opened.lifetime);
         assertEquals("Pages/AugmentUpgradePage.ui", ((UIStringDataValue)opened.commands[0].value).value);
         // The binding's data string is sent back unchanged as the event payload.
         String upgrade = opened.eventBindings[0].data;
         assertEquals("{\"Action\": \"Upgrade\"}", upgrade);

         // The event goes through the packet handler in encoded form, so decoding it and
         // dispatching it to the open page are part of the test.
         server.player.getPacketHandler().handle(CustomPageEvent.PACKET_ID, RoundTrip.encode(new CustomPageEvent(upgrade)));
         // A second CustomPage means the page was rebuilt after the upgrade.
         BuiltinTestServer.await(() -> pages(server).size() == 2);
         assertEquals(1, block.getCurrentLevel());
         // On the rebuilt page, the first binding is Close instead of Upgrade.
         String close = pages(server).getLast().eventBindings[0].data;
         assertEquals("{\"Action\": \"Close\"}", close);

         server.player.getPacketHandler().handle(CustomPageEvent.PACKET_ID, RoundTrip.encode(new CustomPageEvent(close)));
         BuiltinTestServer.await(() -> server.sent.stream().anyMatch(CloseCustomPage.class::isInstance));
         assertTrue(server.sent.stream().anyMatch(CloseCustomPage.class::isInstance));
      }
   }

   /**
    * Builds a fresh list, in recorded order, of every CustomPage sent so far.
    */
   private static List<CustomPage> pages(BuiltinTestServer server) {
      return server.sent.stream().filter(CustomPage.class::isInstance).map(CustomPage.class::cast).toList();
   }
}
