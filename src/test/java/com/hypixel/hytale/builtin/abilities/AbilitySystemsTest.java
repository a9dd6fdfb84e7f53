/*
 * Runs ability interactions end to end on a test server. The player sends start packets for root
 * interactions, and each test then waits for effects, components, packets or projectiles to appear
 * or vanish. Setup writes one pack of models, effects, interactions and projectiles and loads it
 * after the server has started. Helpers read state on the world thread and turn its checked
 * exceptions into IllegalStateException, so they can sit inside await's condition.
 */
package com.hypixel.hytale.builtin.abilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.builtin.BuiltinTestServer;
import com.hypixel.hytale.builtin.abilities.element.Element;
import com.hypixel.hytale.builtin.abilities.trigger.AbilityCharges;
import com.hypixel.hytale.builtin.abilities.trigger.AbilityProjectileTrail;
import com.hypixel.hytale.builtin.model.ModelPlugin;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.packets.interaction.SpawnParticleSystem;
import com.hypixel.hytale.protocol.packets.interaction.StartInteractionChain;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.physics.PhysicsModule;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.modules.projectile.component.ProjectileComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldgen.TestWorldGen;

import java.lang.foreign.MemorySegment;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.joml.Vector3d;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ability systems and interactions the plugin registers, driven by the joined player's chains.
 */
class AbilitySystemsTest {
   /**
    * A box 0.6 across in x and z, from -0.3 to 0.3, and 2 tall, from 0 to 2 in y; the projectile
    * tests give it to their targets so they can be hit.
    */
   private static final Box BODY = new Box(-0.3, 0.0, -0.3, 0.3, 2.0, 0.3);
   @TempDir
   Path dir;
   private BuiltinTestServer server;
   private Ref<EntityStore> player;

   @BeforeEach
   void start() throws Exception {
      this.server = new BuiltinTestServer(
         this.dir, InteractionModule.class, PhysicsModule.class, ProjectileModule.class, ModelPlugin.class, AbilitiesPlugin.class
      );
      // The joined player is the caster in every test, and it is also the entity whose effects
      // has(String) reads.
      this.player = this.server.player.getReference();
      write("Models/Totem.json", "{}");
      write("BlockTypes/Stone.json", "{}");
      write("Entity/Effects/Blessed.json", "{\"Duration\": 30}");
      write("Entity/Effects/Empowered.json", "{\"Duration\": 30}");
      write("Item/Interactions/Bless.json", "{\"Type\": \"ApplyAbilityEffects\", \"AbilityEffects\": [\"Blessed\"]}");
      write("Item/Interactions/Bless_Self.json", "{\"Type\": \"ApplyEffect\", \"EffectId\": \"Blessed\"}");
      write("Item/Interactions/Grounded.json", "{\"Type\": \"GroundedCondition\"}");
      write("Item/Interactions/Swing.json", "{\"Type\": \"TriggerAbilityFX\"}");
      write("Item/RootInteractions/Root_Bless.json", "{\"Interactions\": [\"Bless\"]}");
      write("Item/RootInteractions/Root_Bless_Self.json", "{\"Interactions\": [\"Bless_Self\"]}");
      write("Item/RootInteractions/Root_Grounded_Bless.json", "{\"Interactions\": [\"Grounded\", \"Bless_Self\"]}");
      write("Item/RootInteractions/Root_Swing.json", "{\"Interactions\": [\"Swing\"]}");
      // The totem spawns at the caster, lives for 30 and reruns Root_Bless every 0.2; that rerun
      // is what restores Blessed in the first test.
      write(
         "Item/Interactions/Totem.json",
         "{\"Type\": \"SpawnAbilityEntity\", \"Model\": \"Totem\", \"SpawnMode\": \"AtCaster\", \"Lifetime\": 30, \"Repeats\": [{\"Chain\": \"Root_Bless\", \"Interval\": 0.2}]}"
      );
      // Grants one charge, marked by the Empowered effect; spending the charge runs
      // Root_Bless_Self.
      write(
         "Item/Interactions/Empower.json",
         "{\"Type\": \"GrantAbilityCharges\", \"Effect\": \"Empowered\", \"MaxCharges\": 1, \"PerActivationInteraction\": \"Root_Bless_Self\"}"
      );
      write("Item/RootInteractions/Root_Totem.json", "{\"Interactions\": [\"Totem\"]}");
      write("Item/RootInteractions/Root_Empower.json", "{\"Interactions\": [\"Empower\"]}");
      // Bolt's hit runs Root_Bless, so whatever it hits gets Blessed.
      write("Projectiles/Bolt.json", "{\"LaunchForce\": 10, \"Interactions\": {\"ProjectileHit\": \"Root_Bless\"}}");
      write("Item/Interactions/Bolt.json", "{\"Type\": \"LaunchAbilityProjectile\", \"Projectile\": \"Bolt\"}");
      // The piercing bolt passes through targets and stops after a distance of 6.
      write("Item/Interactions/Piercing_Bolt.json", "{\"Type\": \"LaunchAbilityProjectile\", \"Projectile\": \"Bolt\", \"Pierce\": true, \"Distance\": 6}");
      write("Item/RootInteractions/Root_Bolt.json", "{\"Interactions\": [\"Bolt\"]}");
      write("Item/RootInteractions/Root_Piercing_Bolt.json", "{\"Interactions\": [\"Piercing_Bolt\"]}");
      // The pack is loaded after the server has started, unlike the constructor's assets option,
      // which loads between set-up and start.
      AssetModule.get().loadAssetPack(this.dir.resolve("pack"));
   }

   @AfterEach
   void stop() {
      // The plugin registers the element store outside its registry, so it outlives the plugin.
      AssetRegistry.unregister(AssetRegistry.getAssetStore(Element.class));
      this.server.close();
   }

   @Test
   void anAbilityEntityRerunsItsRepeatRootForItsCaster() throws Exception {
      this.send(InteractionType.Ability1, "Root_Totem");
      // await returns even on timeout, so the assertion after it is the check that fails.
      BuiltinTestServer.await(() -> this.has("Blessed"));
      assertTrue(this.has("Blessed"));
      // Taken off, the next repeat puts it back.
      this.server.onWorld(() -> this.effects(this.player).getActiveEffects().remove(EntityEffect.getAssetMap().getIndex("Blessed")));
      BuiltinTestServer.await(() -> this.has("Blessed"));
      assertTrue(this.has("Blessed"));
   }

   @Test
   void aPrimaryChainSpendsTheChargesAndRunsTheirRoot() throws Exception {
      this.send(InteractionType.Ability1, "Root_Empower");
      BuiltinTestServer.await(() -> this.has("Empowered"));
      // Granting the charges adds an AbilityCharges component as well as the Empowered effect.
      assertNotNull(this.server.onWorld(() -> this.player.getStore().getComponent(this.player, AbilityCharges.getComponentType())));
      // A primary chain spends the charge. MaxCharges is 1, so one swing uses them all: it runs
      // Root_Bless_Self and removes both the effect and the component.
      this.send(InteractionType.Primary, "Root_Swing");
      BuiltinTestServer.await(() -> this.has("Blessed"));
      assertTrue(this.has("Blessed"));
      assertFalse(this.has("Empowered"));
      assertNull(this.server.onWorld(() -> this.player.getStore().getComponent(this.player, AbilityCharges.getComponentType())));
   }

   @Test
   void aProjectileTrailBurstsAtItsInterval() throws Exception {
      this.server.onWorld(() -> {
         Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
         // The entity has only a position and the trail, so each burst is placed at (1, 100, 2).
         holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(1.0, 100.0, 2.0), new Rotation3f()));
         // At least two SpawnParticleSystem packets must arrive, so the 0.1 interval has to
         // repeat; the 1.5 reappears unchanged in the packet.
         holder.addComponent(AbilityProjectileTrail.getComponentType(), new AbilityProjectileTrail("Sparks", 0.1F, 1.5F, null));
         return this.player.getStore().addEntity(holder, AddReason.SPAWN);
      });
      BuiltinTestServer.await(() -> this.server.sent.stream().filter(SpawnParticleSystem.class::isInstance).count() >= 2);
      assertTrue(this.server.sent.contains(new SpawnParticleSystem("Sparks", 1.0, 100.0, 2.0, 1.5F, null)));
   }

   @Test
   void aProjectileFliesToThePlayerAheadAndEndsOnItsHit() throws Exception {
      // The caster stands at (0.5, 128, 0.5) looking along -z; the projectile starts inside its body.
      PlayerRef other = Universe.get().joinPlayer(UUID.randomUUID(), "Other", new PacketHandler(packet -> {})).get(10L, TimeUnit.SECONDS);
      Ref<EntityStore> ahead = other.getReference();
      // Moving it to z -3.5 puts it 4 ahead of the caster at z 0.5, on the bolt's path.
      this.server.onWorld(() -> ahead.getStore().getComponent(ahead, TransformComponent.getComponentType()).getPosition().z = -3.5);
      this.send(InteractionType.Ability1, "Root_Bolt");
      BuiltinTestServer.await(() -> this.has(ahead, "Blessed"));
      assertTrue(this.has(ahead, "Blessed"));
      // The bolt starts inside the caster, yet it does not hit it.
      assertFalse(this.has("Blessed"));
      // After the hit, the projectile entity is gone.
      BuiltinTestServer.await(() -> this.projectiles() == 0);
      assertEquals(0, this.projectiles());
   }

   @Test
   void aPiercingProjectileHitsEachEntityOnItsWayAndEndsAtItsDistance() throws Exception {
      // Measured from the caster at z 0.5, these stand 3, 5 and 9 away; with Distance 6, the bolt
      // reaches only the first two.
      Ref<EntityStore> first = this.entityAt(-2.5);
      Ref<EntityStore> second = this.entityAt(-4.5);
      Ref<EntityStore> beyond = this.entityAt(-8.5);
      this.send(InteractionType.Ability1, "Root_Piercing_Bolt");
      BuiltinTestServer.await(() -> this.has(second, "Blessed"));
      // Waiting for the projectile to vanish as well ensures it has travelled its full distance
      // before beyond is checked.
      BuiltinTestServer.await(() -> this.projectiles() == 0);
      assertTrue(this.has(first, "Blessed"));
      assertTrue(this.has(second, "Blessed"));
      assertFalse(this.has(beyond, "Blessed"));
   }

   @Test
   void theGroundedConditionFailsInTheAirAndPassesOnTheGround() throws Exception {
      // The player joins in the air, above the generated ground.
      this.send(InteractionType.Ability1, "Root_Grounded_Bless");
      // The test relies on chains running in the order they are sent: once Empowered shows, the
      // grounded chain sent before it has already run, and it applied no Blessed.
      this.send(InteractionType.Ability1, "Root_Empower");
      BuiltinTestServer.await(() -> this.has("Empowered"));
      assertFalse(this.has("Blessed"));

      // Standing on a floor of stone at y 100.
      this.server.world.getChunkStore().setGenerator(TestWorldGen.floor(100, "Stone"));
      // Generates the section at the floor before the player is moved onto it.
      this.server.world.getChunkStore().getChunkSectionReferenceAtBlockAsync(0, 100, 0).get(10L, TimeUnit.SECONDS);
      this.server.onWorld(() -> this.player.getStore().getComponent(this.player, TransformComponent.getComponentType()).getPosition().y = 101.0);
      this.send(InteractionType.Ability1, "Root_Grounded_Bless");
      BuiltinTestServer.await(() -> this.has("Blessed"));
      assertTrue(this.has("Blessed"));
   }

   /** Hands the player's start packet for the root, with no target, to its connection as bytes. */
   private void send(InteractionType type, String rootId) {
      StartInteractionChain packet = new StartInteractionChain(type, RootInteraction.getRootInteractionIdOrUnknown(rootId), -1, null);
      // The buffer is sized by computeSize, so serialize at offset 0 fills it exactly.
      MemorySegment body = MemorySegment.ofArray(new byte[packet.computeSize()]);
      packet.serialize(body, 0);
      // Passing the id and bytes rather than the packet object means the handler's decoding of
      // StartInteractionChain is exercised too.
      this.server.player.getPacketHandler().handle(StartInteractionChain.PACKET_ID, body);
   }

   /** An entity with a body at the player's height, at the given z. */
   private Ref<EntityStore> entityAt(double z) throws Exception {
      return this.server.onWorld(() -> {
         Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
         // Same x and height as the caster, so only z decides whether the bolt passes through it.
         holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(0.5, 128.0, z), new Rotation3f()));
         holder.addComponent(BoundingBox.getComponentType(), new BoundingBox(BODY));
         // has() reads this component's active effects, so every target needs one even before any
         // effect lands.
         holder.ensureComponent(EffectControllerComponent.getComponentType());
         return this.player.getStore().addEntity(holder, AddReason.SPAWN);
      });
   }

   private long projectiles() {
      try {
         return this.server.onWorld(() -> {
            // A one-element array is used because the lambda cannot assign a captured local.
            long[] count = {0};
            // Sums the entity counts of every chunk holding a ProjectileComponent.
            this.player.getStore().forEachChunk(ProjectileComponent.getComponentType(), (chunk, buffer) -> count[0] += chunk.size());
            return count[0];
         });
      } catch (Exception e) {
         // Checked exceptions from onWorld are wrapped so this method can run inside await's
         // BooleanSupplier.
         throw new IllegalStateException(e);
      }
   }

   private boolean has(String effectId) {
      return this.has(this.player, effectId);
   }

   private boolean has(Ref<EntityStore> ref, String effectId) {
      try {
         // Active effects are keyed by their asset index, so the effect id is looked up first.
         return this.server.onWorld(() -> this.effects(ref).getActiveEffects().containsKey(EntityEffect.getAssetMap().getIndex(effectId)));
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }

   private EffectControllerComponent effects(Ref<EntityStore> ref) {
      return ref.getStore().getComponent(ref, EffectControllerComponent.getComponentType());
   }

   private void write(String path, String json) throws Exception {
      // Everything goes under pack/Server, the layout that loadAssetPack reads from the pack
      // folder.
      Path file = this.dir.resolve("pack").resolve("Server").resolve(path);
      Files.createDirectories(file.getParent());
      Files.writeString(file, json);
   }
}
