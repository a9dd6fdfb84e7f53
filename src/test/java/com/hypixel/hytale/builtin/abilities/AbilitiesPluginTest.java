/*
 * Loads a small asset pack through the abilities plugin. It checks that elements load, checks the
 * description values built for core and support ability items, and checks that an item without an
 * ability has none.
 */
package com.hypixel.hytale.builtin.abilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.hypixel.hytale.builtin.abilities.element.Element;
import com.hypixel.hytale.protocol.AbilityDescriptionScaling;
import com.hypixel.hytale.protocol.AbilityDescriptionValue;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Options;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.asset.type.item.config.CoreItemAbility;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.SupportItemAbility;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.physics.PhysicsModule;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbilitiesPluginTest {
   @TempDir
   Path dir;

   @Test
   void elementsLoadAndAbilityItemsGetTheirDescriptionValuesOnLoad() throws Exception {
      // Parses the default options before the server is built from the config path.
      Options.parse();
      new HytaleServer(this.dir.resolve("config.json"));
      PluginManager plugins = new PluginManager();
      // Only setup runs here; the plugins are never started, and the pack is loaded after setup.
      plugins.setup(List.of(EntityModule.class, InteractionModule.class, PhysicsModule.class, ProjectileModule.class, AbilitiesPlugin.class));
      try {
         write("Entity/Damage/Fire.json", "{}");
         // Burning lasts 4 and takes 2 health; the support rune's burn.duration of 4.0 and the
         // burn.health of -2.0 below both come from here.
         write("Entity/Effects/Burning.json", "{\"Duration\": 4, \"StatModifiers\": {\"Health\": -2}, \"DamageCalculatorCooldown\": 1}");
         write("Abilities/Elements/Fire.json", "{\"DamageCause\": \"Fire\", \"Effect\": \"Burning\", \"Color\": \"#FF8000\"}");
         // Ignite's Duration of 3, with attribute Duration and prefix burn, gives burn.duration =
         // (Duration, 3.0, Multiply).
         write(
            "Item/Interactions/Ignite.json",
            "{\"Type\": \"ApplyAbilityEffects\", \"AbilityEffects\": [\"Burning\"], \"Duration\": 3, \"DurationAttribute\": \"Duration\", \"TooltipParamPrefix\": \"burn\"}"
         );
         write("Item/RootInteractions/Cast_Fireball.json", "{\"Interactions\": [\"Ignite\", \"Ignite\"]}");
         // Cost gives the cost key, and the Duration attribute of 1.5 gives duration as a Replace
         // value of 1.5.
         write("Item/Items/Rune_Fireball.json", "{\"Ability\": {\"Type\": \"Core\", \"Cost\": 10, \"Cast\": \"Cast_Fireball\", \"Attributes\": {\"Duration\": 1.5}}}");
         write("Item/Items/Rune_Burn.json", "{\"Ability\": {\"Type\": \"Support\", \"OnHitEffects\": [\"Burning\"], \"TooltipParamPrefix\": \"burn\"}}");
         write("Item/Items/Stick.json", "{}");
         AssetModule.get().loadAssetPack(this.dir);

         assertNotNull(Element.getAssetMap().getAsset("Fire"));
         // Declared values come first, then what the cast chain exports; the chain is walked once
         // even though it holds the interaction twice.
         Map<String, AbilityDescriptionValue> core = ((CoreItemAbility)Item.getAssetMap().getAsset("Rune_Fireball").getAbility()).getDescriptionValues();
         // List.copyOf keeps the map's iteration order, so this checks the order as well as the
         // content; burn.interval is present, but its value is not checked.
         assertEquals(List.of("cost", "duration", "burn.duration", "burn.interval", "burn.health"), List.copyOf(core.keySet()));
         assertEquals(new AbilityDescriptionValue("Duration", 1.5F, AbilityDescriptionScaling.Replace), core.get("duration"));
         assertEquals(new AbilityDescriptionValue("Duration", 3.0F, AbilityDescriptionScaling.Multiply), core.get("burn.duration"));
         assertEquals(new AbilityDescriptionValue(null, -2.0F, AbilityDescriptionScaling.Multiply), core.get("burn.health"));
         // A support rune describes its first on-hit effect for the effect's own duration.
         Map<String, AbilityDescriptionValue> support = ((SupportItemAbility)Item.getAssetMap().getAsset("Rune_Burn").getAbility()).getDescriptionValues();
         assertEquals(4.0F, support.get("burn.duration").value);
         // Stick.json declares no Ability, so the item has none.
         assertNull(Item.getAssetMap().getAsset("Stick").getAbility());
      } finally {
         // The plugins are shut down even on failure, so none of them outlives this test.
         plugins.shutdown();
      }
   }

   private void write(String path, String json) throws Exception {
      // Assets go under the Server folder of the pack root that is passed to loadAssetPack.
      Path file = this.dir.resolve("Server").resolve(path);
      Files.createDirectories(file.getParent());
      Files.writeString(file, json);
   }
}
