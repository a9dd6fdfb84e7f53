/*
 * Loads one asset pack that has three broken keyword contracts twice: first with default options,
 * then with --validate-assets. This shows that the violations stop the load only when validation
 * is on, and that they are then reported together. The server and plugins are set up before the
 * try, so finally shuts them down even when an assertion fails.
 */
package com.hypixel.hytale.builtin.abilities.keyword;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.abilities.AbilitiesPlugin;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Options;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.asset.LoadAssetEvent;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.physics.PhysicsModule;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbilityKeywordAuditTest {
   @TempDir
   Path dir;

   @Test
   void withValidateAssetsEveryBrokenKeywordContractFailsTheLoadInOneMessage() throws Exception {
      new HytaleServer(this.dir.resolve("config.json"));
      PluginManager plugins = new PluginManager();
      plugins.setup(List.of(EntityModule.class, InteractionModule.class, PhysicsModule.class, ProjectileModule.class, AbilitiesPlugin.class));
      try {
         write("Entity/Effects/Burning.json", "{\"Duration\": 4}");
         // Fire demands an ApplyAbilityEffects interaction that binds a Duration attribute
         // somewhere in the cast chain of a rune carrying it.
         write("Item/AbilityKeywords/Fire.json", "{\"RequiredInteractions\": [\"ApplyAbilityEffects\"], \"RequiredAttributes\": [\"Duration\"]}");
         // Ice exists but no core rune carries it, so Rune_Frost fails because nothing carries the
         // keyword, not because the keyword is unknown.
         write("Item/AbilityKeywords/Ice.json", "{}");
         // Lost names an interaction type that no module registers, which is the first expected
         // violation.
         write("Item/AbilityKeywords/Lost.json", "{\"RequiredInteractions\": [\"NoSuchType\"]}");
         // Ignite binds DurationAttribute Duration, so Cast_Good meets Fire; Plain binds nothing,
         // so Cast_Bad does not.
         write("Item/Interactions/Ignite.json", "{\"Type\": \"ApplyAbilityEffects\", \"AbilityEffects\": [\"Burning\"], \"DurationAttribute\": \"Duration\"}");
         write("Item/Interactions/Plain.json", "{\"Type\": \"ApplyAbilityEffects\", \"AbilityEffects\": [\"Burning\"]}");
         write("Item/RootInteractions/Cast_Good.json", "{\"Interactions\": [\"Ignite\"]}");
         write("Item/RootInteractions/Cast_Bad.json", "{\"Interactions\": [\"Plain\"]}");
         // Rune_Good is the passing case: it carries the same keyword as Rune_Bad, so only the
         // cast chain separates the two.
         write("Item/Items/Rune_Good.json", "{\"Ability\": {\"Type\": \"Core\", \"Cast\": \"Cast_Good\", \"AbilityKeywords\": [\"Fire\"]}}");
         write("Item/Items/Rune_Bad.json", "{\"Ability\": {\"Type\": \"Core\", \"Cast\": \"Cast_Bad\", \"AbilityKeywords\": [\"Fire\"]}}");
         // Fire is carried by the core runes, so only Ice is reported for this support rune.
         write("Item/Items/Rune_Frost.json", "{\"Ability\": {\"Type\": \"Support\", \"RequiresAnyAbilityKeyword\": [\"Fire\", \"Ice\"]}}");

         Options.parse();
         // Without the flag, the same broken pack loads without asking for shutdown.
         assertFalse(AssetModule.get().loadAssetPack(this.dir).isShouldShutdown());

         Options.parse("--validate-assets");
         LoadAssetEvent event = AssetModule.get().loadAssetPack(this.dir);
         assertTrue(event.isShouldShutdown());
         String reason = String.join("\n", event.getFailureReasons());
         assertTrue(reason.startsWith("Ability keywords: 3 contract violation(s):"), reason);
         assertTrue(reason.contains("Ability keyword 'Lost' requires unknown interaction type 'NoSuchType'"), reason);
         assertTrue(reason.contains("Ability rune 'Rune_Bad' carries keyword 'Fire' but its cast chain binds none of the attributes [Duration]"), reason);
         assertTrue(reason.contains("Support rune 'Rune_Frost' requires keyword 'Ice' but no core rune carries it"), reason);
         // All three violations arrive as one failure reason, so the join above covers a single
         // string.
         assertEquals(1, event.getFailureReasons().size());
      } finally {
         plugins.shutdown();
      }
   }

   private void write(String path, String json) throws Exception {
      Path file = this.dir.resolve("Server").resolve(path);
      Files.createDirectories(file.getParent());
      Files.writeString(file, json);
   }
}
