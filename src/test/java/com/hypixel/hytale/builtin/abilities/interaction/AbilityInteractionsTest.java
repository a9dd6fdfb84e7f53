/*
 * Drives the ability interactions against a live entity store rather than through a player. setUp
 * boots a server and the plugin set, writes a small asset pack into the temp directory and loads
 * it, then builds a world whose store every test shares. Each test spawns entities through spawn
 * and runs one interaction's first run through run. It then invokes damage or ticks the store, and
 * reads the resulting effects back through effects.
 */
package com.hypixel.hytale.builtin.abilities.interaction;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.builtin.abilities.AbilitiesPlugin;
import com.hypixel.hytale.builtin.abilities.element.Element;
import com.hypixel.hytale.builtin.abilities.trigger.AbilityCharges;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Options;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.interaction.InteractionSimulationHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.physics.PhysicsModule;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.modules.projectile.component.ImpactModifiers;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AbilityInteractionsTest {
   @TempDir
   Path dir;
   private PluginManager plugins;
   private Store<EntityStore> store;

   @BeforeEach
   void setUp() throws Exception {
      Options.parse();
      new HytaleServer(this.dir.resolve("config.json"));
      this.plugins = new PluginManager();
      this.plugins.setup(List.of(EntityModule.class, InteractionModule.class, PhysicsModule.class, ProjectileModule.class, AbilitiesPlugin.class));
      write("Entity/Damage/Physical.json", "{}");
      // The 10 here is the remaining duration the first test expects right after Empower grants
      // the buff.
      write("Entity/Effects/Empowered.json", "{\"Duration\": 10}");
      // Bleed_1 and Bleed_2 are the two stacks Bleed fills. Their own Duration of 5 is never what
      // the tests read, because the interaction's Duration of 3, scaled by the caster's attribute,
      // is applied instead.
      write("Entity/Effects/Bleed_1.json", "{\"Duration\": 5}");
      write("Entity/Effects/Bleed_2.json", "{\"Duration\": 5}");
      write("Item/Interactions/Strike.json", "{\"Type\": \"TriggerAbilityFX\"}");
      write("Item/RootInteractions/Root_Strike.json", "{\"Interactions\": [\"Strike\"]}");
      // Root_Bleed lets a spent Empower_Bleed charge apply the Bleed interaction to the entity
      // that was hit.
      write("Item/RootInteractions/Root_Bleed.json", "{\"Interactions\": [\"Bleed\"]}");
      write(
         "Item/Interactions/Empower_Bleed.json",
         "{\"Type\": \"GrantAbilityCharges\", \"Effect\": \"Empowered\", \"Trigger\": \"OnHit\", \"PerActivationInteraction\": \"Root_Bleed\"}"
      );
      write(
         "Item/Interactions/Empower.json",
         "{\"Type\": \"GrantAbilityCharges\", \"Effect\": \"Empowered\", \"Trigger\": \"OnHit\", \"MaxCharges\": 2, \"PerActivationInteraction\": \"Root_Strike\"}"
      );
      // Duration 3 is the base. DurationAttribute and DamageAttribute name the ImpactModifiers
      // keys that scale the duration and the damage multiplier, so Duration 2 yields 3 × 2 = 6 and
      // Damage 1.5 yields a multiplier of 1.5.
      write(
         "Item/Interactions/Bleed.json",
         "{\"Type\": \"ApplyAbilityEffects\", \"AbilityEffects\": [\"Bleed_1\", \"Bleed_2\"], \"Duration\": 3, \"DurationAttribute\": \"Duration\", \"DamageAttribute\": \"Damage\"}"
      );
      // Runs after every write, so all the assets above are in the loaded pack.
      AssetModule.get().loadAssetPack(this.dir);
      this.store = new World("test", this.dir, new WorldConfig()).getEntityStore().getStore();
   }

   @AfterEach
   void tearDown() {
      // The plugin registers the element store outside its registry, so it outlives the plugin.
      AssetRegistry.unregister(AssetRegistry.getAssetStore(Element.class));
      this.plugins.shutdown();
   }

   @Test
   void grantedChargesLiveWithTheBuffAndEndItWhenTheLastHitSpendsThem() {
      Ref<EntityStore> caster = this.spawn(null);
      Ref<EntityStore> victim = this.spawn(null);
      this.run("Empower", caster, null);

      int empowered = EntityEffect.getAssetMap().getIndex("Empowered");
      assertEquals(10.0F, this.effects(caster).getActiveEffects().get(empowered).getRemainingDuration());
      assertNotNull(this.store.getComponent(caster, AbilityCharges.getComponentType()));

      DamageCause physical = DamageCause.getAssetMap().getAsset("Physical");
      // The victim is the damaged entity and the caster is the source; the assertions show the
      // OnHit charges are spent on the source's side.
      this.store.invoke(victim, new Damage(caster, physical, 1.0F));
      assertNotNull(this.effects(caster).getActiveEffects().get(empowered));
      this.store.invoke(victim, new Damage(caster, physical, 1.0F));
      assertNull(this.effects(caster).getActiveEffects().get(empowered));
      assertNull(this.store.getComponent(caster, AbilityCharges.getComponentType()));
   }

   @Test
   void aSpentChargeRunsItsRootWithTheModifiersOfItsCast() {
      Ref<EntityStore> caster = this.spawn(new ImpactModifiers(Map.of("Duration", 2.0F), null, null));
      // Unlike the first test, the caster gets an InteractionManager with a simulation handler,
      // because here the spent charge's root, Root_Bleed, has to run and apply Bleed to the
      // victim.
      this.store.putComponent(caster, InteractionModule.get().getInteractionManagerComponent(), new InteractionManager(null, new InteractionSimulationHandler()));
      Ref<EntityStore> victim = this.spawn(null);
      this.run("Empower_Bleed", caster, null);
      // The cast is over: its modifiers ride only the charge.
      this.store.removeComponent(caster, ImpactModifiers.getComponentType());

      this.store.invoke(victim, new Damage(caster, DamageCause.getAssetMap().getAsset("Physical"), 1.0F));
      // The check on the victim comes after one tick of 0.05 yet still expects the full 6, so this
      // tick did not age Bleed_1.
      this.store.tick(0.05F);
      // Duration 3 scaled by the cast's Duration attribute of 2.
      assertEquals(6.0F, this.effects(victim).getActiveEffects().get(EntityEffect.getAssetMap().getIndex("Bleed_1")).getRemainingDuration());
   }

   @Test
   void eachApplicationTakesAMissingStackElseRefreshesTheOneClosestToExpiring() {
      Ref<EntityStore> caster = this.spawn(new ImpactModifiers(Map.of("Duration", 2.0F, "Damage", 1.5F), null, null));
      Ref<EntityStore> target = this.spawn(null);
      int first = EntityEffect.getAssetMap().getIndex("Bleed_1");
      int second = EntityEffect.getAssetMap().getIndex("Bleed_2");

      this.run("Bleed", caster, target);
      // Without this tick both stacks would hold 6 after the second run, and the third run could
      // not show which stack gets refreshed.
      this.store.tick(1.0F);
      this.run("Bleed", caster, target);
      // Duration 3 scaled by the cast's Duration attribute of 2.
      assertEquals(5.0F, this.effects(target).getActiveEffects().get(first).getRemainingDuration());
      assertEquals(6.0F, this.effects(target).getActiveEffects().get(second).getRemainingDuration());
      assertEquals(1.5F, this.effects(target).getActiveEffects().get(second).getDamageMultiplier());

      this.run("Bleed", caster, target);
      assertEquals(6.0F, this.effects(target).getActiveEffects().get(first).getRemainingDuration());
   }

   /**
    * Runs the interaction's first run once, with a command buffer of the store that is applied
    * afterwards.
    */
   private void run(String interactionId, Ref<EntityStore> entity, Ref<EntityStore> target) {
      SimpleInstantInteraction interaction = (SimpleInstantInteraction)Interaction.getAssetMap().getAsset(interactionId);
      // A one-element array, because the lambda can only capture effectively final locals and this
      // flag must change inside it.
      boolean[] done = new boolean[1];
      // The archetype filter accepts every chunk, but the flag limits the work to the first one
      // visited. If the store held no entity there would be no chunk and nothing would run, so
      // every test spawns entities before calling this.
      this.store.forEachChunk(archetype -> true, (chunk, buffer) -> {
         if (!done[0]) {
            done[0] = true;
            InteractionContext context = new InteractionContext(entity, entity, buffer, null);
            context.setTargetEntity(target);
            // firstRun is called on the concrete class; an asset that is neither this type nor
            // ApplyAbilityEffectsInteraction would fail the cast below.
            if (interaction instanceof GrantAbilityChargesInteraction grant) {
               grant.firstRun(InteractionType.Ability1, context, new CooldownHandler());
            } else {
               ((ApplyAbilityEffectsInteraction)interaction).firstRun(InteractionType.Ability1, context, new CooldownHandler());
            }
         }
      });
   }

   /**
    * Every entity gets an EffectControllerComponent so that effects can be applied to it and read
    * from it. ImpactModifiers is added only when given, so casters carry modifiers and victims do
    * not.
    */
   private Ref<EntityStore> spawn(ImpactModifiers modifiers) {
      Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
      holder.ensureComponent(EffectControllerComponent.getComponentType());
      if (modifiers != null) {
         holder.addComponent(ImpactModifiers.getComponentType(), modifiers);
      }

      return this.store.addEntity(holder, AddReason.SPAWN);
   }

   private EffectControllerComponent effects(Ref<EntityStore> ref) {
      return this.store.getComponent(ref, EffectControllerComponent.getComponentType());
   }

   private void write(String path, String json) throws Exception {
      // Assets go under a Server folder inside the temp directory, which is the directory setUp
      // hands to loadAssetPack.
      Path file = this.dir.resolve("Server").resolve(path);
      Files.createDirectories(file.getParent());
      Files.writeString(file, json);
   }
}
