/*
 * Decodes a Donut selector from BSON and drives it against entities in a bare world, checking
 * which targets it reports as its ring widens over time. The select helper ticks the selector and
 * then collects hits on the same command buffer inside one forEachChunk pass, so a tick always
 * comes before each selection. The same selector instance is reused for every call, so the arc
 * captured on the first tick and the record of targets already reported carry over between calls.
 */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.selector;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.bson.BsonDocument;
import org.joml.Vector3d;
import org.joml.Vector4d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DonutSelectorTest {
   @TempDir
   Path dir;

   @Test
   void theRingGrowsOverTheRunAndSelectsEachEntityOnceInsideTheArcCapturedOnTheFirstTick() throws Exception {
      new HytaleServer(this.dir.resolve("config.json"));
      PluginManager plugins = new PluginManager();
      plugins.setup(List.of(EntityModule.class, InteractionModule.class));
      try {
         Store<EntityStore> store = new World("test", this.dir, new WorldConfig()).getEntityStore().getStore();
         SelectorType type = SelectorType.CODEC.decode(
            BsonDocument.parse("{\"Type\": \"Donut\", \"MinRadius\": 2, \"MaxRadius\": 6, \"Width\": 1, \"Height\": 2, \"AngleDeg\": 90}"), new ExtraInfo()
         );
         // Only the attacker gets HeadRotation, so the forEachChunk query in select visits the
         // attacker's chunk.
         Ref<EntityStore> attacker = entity(store, 0.0, 0.0, 0.0);
         store.addComponent(attacker, HeadRotation.getComponentType(), new HeadRotation());
         Ref<EntityStore> front = entity(store, 0.0, 0.0, -3.0);
         // Placed opposite the front entity, so it lies outside the 90 degree arc that front is
         // inside.
         entity(store, 0.0, 0.0, 3.0);
         Ref<EntityStore> farFront = entity(store, 0.5, 0.0, -5.0);
         // Sits 3 above the point where front is, beyond the Height of 2, so only the height keeps
         // it out.
         entity(store, 0.0, 3.0, -3.0);
         Selector selector = type.newSelector();
         List<Ref<EntityStore>> hits = new ArrayList<>();
         List<Vector4d> positions = new ArrayList<>();

         // Progress 0.25 gives radius 3, the ring 2.5 to 3.5; only the entity in front is inside the arc and the height.
         select(store, selector, attacker, 0.5F, hits, positions);
         assertEquals(List.of(front), hits);
         assertEquals(new Vector4d(0.0, 0.0, 0.0, 1.0), positions.getFirst());
         // Cleared so that the next assertion holds only what the two later calls add.
         hits.clear();
         // Turning the head later does not move the arc; at radius 5 the far entity is in, and it is reported only once.
         store.getComponent(attacker, HeadRotation.getComponentType()).getRotation().setYaw((float)Math.PI);
         select(store, selector, attacker, 1.5F, hits, positions);
         // Repeated at the same time so that a second report of the far entity would show up as a
         // duplicate in hits.
         select(store, selector, attacker, 1.5F, hits, positions);
         assertEquals(List.of(farFront), hits);
      } finally {
         plugins.shutdown();
      }
   }

   private static Ref<EntityStore> entity(Store<EntityStore> store, double x, double y, double z) {
      Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
      holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(x, y, z), new Rotation3f()));
      return store.addEntity(holder, AddReason.SPAWN);
   }

   /**
    * The 2.0 argument is what turns time into progress in the test's numbers: 0.5 / 2.0 = 0.25 and
    * 1.5 / 2.0 = 0.75. Each call reports targets into both lists in the same order, so hits and
    * positions line up by index.
    */
   private static void select(Store<EntityStore> store, Selector selector, Ref<EntityStore> attacker, float time, List<Ref<EntityStore>> hits, List<Vector4d> positions) {
      store.forEachChunk(HeadRotation.getComponentType(), (chunk, commandBuffer) -> {
         selector.tick(commandBuffer, attacker, time, 2.0F);
         selector.selectTargetEntities(commandBuffer, attacker, (target, position) -> {
            hits.add(target);
            positions.add(position);
         }, null);
      });
   }
}
