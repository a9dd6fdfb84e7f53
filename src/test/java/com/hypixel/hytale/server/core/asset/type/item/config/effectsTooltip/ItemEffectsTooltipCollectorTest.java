/*
 * Builds a small item pack with an effect, interactions and root interactions, loads it through
 * the shared AssetModule, and checks the tooltip computed from an item's interaction chains. A
 * server instance and the entity and interaction modules are set up before loading so the item and
 * effect asset types are available, and the modules are shut down in finally.
 */
package com.hypixel.hytale.server.core.asset.type.item.config.effectsTooltip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ItemEffectsTooltipCollectorTest {
   @TempDir
   Path dir;

   @Test
   void anItemsInteractionChainsGiveOneLinePerAppliedEffectAndTheLargestCooldown() throws Exception {
      // Creates the server with its config in the temp directory; the instance itself is not kept.
      new HytaleServer(this.dir.resolve("config.json"));
      PluginManager plugins = new PluginManager();
      plugins.setup(List.of(EntityModule.class, InteractionModule.class));
      try {
         write("Entity/Stats/Health.json", "{}");
         // Burning lasts 10 s with -5 health per 2 s tick; Burn overrides the duration with 7 s.
         write("Entity/Effects/Burning.json", "{\"Duration\": 10, \"StatModifiers\": {\"Health\": -5}, \"DamageCalculatorCooldown\": 2}");
         write("Item/Interactions/Burn.json", "{\"Type\": \"ApplyEffect\", \"EffectId\": \"Burning\", \"Duration\": 7, \"TooltipKey\": \"server.tooltip.burn\"}");
         write("Item/Interactions/ShortCooldown.json", "{\"Type\": \"TriggerCooldown\", \"Cooldown\": {\"Cooldown\": 1.5}}");
         write("Item/Interactions/LongCooldown.json", "{\"Type\": \"TriggerCooldown\", \"Cooldown\": {\"Cooldown\": 3}}");
         // Swing applies Burn twice and Block once more, yet Torch must still show a single line
         // for it.
         write("Item/RootInteractions/Swing.json", "{\"Interactions\": [\"ShortCooldown\", \"Burn\", \"Burn\"]}");
         write("Item/RootInteractions/Block.json", "{\"Interactions\": [\"LongCooldown\", \"Burn\"]}");
         write("Item/RootInteractions/Wait.json", "{\"Interactions\": [\"LongCooldown\"]}");
         write("Item/Items/Torch.json", "{\"Interactions\": {\"Primary\": \"Swing\", \"Secondary\": \"Block\"}}");
         write("Item/Items/Stick.json", "{\"Interactions\": {\"Primary\": \"Wait\"}}");
         AssetModule.get().loadAssetPack(this.dir);

         ItemEffectsTooltip tooltip = ItemEffectsTooltipCollector.calculate(Item.getAssetMap().getAsset("Torch"));
         assertEquals(1, tooltip.effects().size());
         // The largest cooldown across Torch's chains wins: 3 from LongCooldown over 1.5 from
         // ShortCooldown.
         assertEquals(3.0F, tooltip.cooldownS());
         FormattedMessage line = tooltip.toPacket().effects[0];
         assertEquals("server.tooltip.burn", line.messageId);
         // 7 s at one tick per 2 s is 3 ticks of -5.
         assertEquals(Map.of("value", -5L, "interval", 2L, "durationSeconds", 7L, "total", -15L), line.longParams);
         // The 7 s duration in clock style.
         assertEquals(Map.of("durationClockStyle", "0:07"), line.stringParams);
         // A cooldown without any effect line gives no tooltip.
         assertNull(ItemEffectsTooltipCollector.calculate(Item.getAssetMap().getAsset("Stick")));
      } finally {
         plugins.shutdown();
      }
   }

   private void write(String path, String json) throws Exception {
      // Assets go under Server in the temp directory, which is the pack root loaded above.
      Path file = this.dir.resolve("Server").resolve(path);
      Files.createDirectories(file.getParent());
      Files.writeString(file, json);
   }
}
