/*
 * Checks that a SpatialSystem fills a spatial resource from entity positions and that the
 * resulting KD-tree answers radius queries the way a brute-force scan does. Fifty entities are
 * placed on a small grid and the store ticks once. One entity is then removed without another
 * tick, before the query runs. The expected set comes from measuring each live entity's distance
 * to the center, and the tree's answer must match it exactly.
 */
package com.hypixel.hytale.component.spatial;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SpatialSystemTest {
   @Test
   void spatialResourceFindsTheEntitiesNearAPoint() {
      ComponentRegistry<SpatialSystemTest> registry = new ComponentRegistry<>();
      ComponentType<SpatialSystemTest, Position> positionType = registry.registerComponent(Position.class, Position::new);
      // Registered the way plugins do it: a raw KD-tree with Ref::isValid as its filter.
      ResourceType<SpatialSystemTest, SpatialResource<Ref<SpatialSystemTest>, SpatialSystemTest>> resourceType = registry.registerSpatialResource(
         () -> new KDTree(Ref::isValid)
      );
      // getQuery limits the system to entities with a Position, and getPosition hands it the
      // stored vector of each one.
      registry.registerSystem(new SpatialSystem<>(resourceType) {
         @Override
         public Query<SpatialSystemTest> getQuery() {
            return positionType;
         }

         @Override
         public Vector3d getPosition(@Nonnull ArchetypeChunk<SpatialSystemTest> archetypeChunk, int index) {
            return archetypeChunk.getComponent(index, positionType).position;
         }
      });
      Store<SpatialSystemTest> store = new Store<>(registry, this);
      List<Ref<SpatialSystemTest>> refs = new ArrayList<>();

      for (int i = 0; i < 50; i++) {
         Holder<SpatialSystemTest> holder = registry.newHolder();
         // i % 10 and i / 10 lay the entities on a 10 by 5 grid in x and y, and (i * 7) % 5
         // spreads z over 0 to 4. For example, i = 11 sits at (1, 1, 2).
         holder.addComponent(positionType, new Position(new Vector3d(i % 10, i / 10, (i * 7) % 5)));
         refs.add(store.addEntity(holder, AddReason.SPAWN));
      }

      // The tick lets the spatial system fill the tree from the current positions.
      store.tick(1.0F);
      // Entity 11 at (1, 1, 2) lies 1.0 from the center, inside the radius, so the query passes
      // only if the removed entity is left out.
      store.removeEntity(refs.get(11), RemoveReason.REMOVE);
      Vector3d center = new Vector3d(2.0, 1.0, 2.0);
      Set<Ref<SpatialSystemTest>> expected = new HashSet<>();

      for (Ref<SpatialSystemTest> ref : refs) {
         if (ref.isValid() && store.getComponent(ref, positionType).position.distance(center) <= 1.5) {
            expected.add(ref);
         }
      }

      List<Ref<SpatialSystemTest>> found = new ArrayList<>();
      // collect adds each entry within 1.5 of center to found.
      store.getResource(resourceType).getSpatialStructure().collect(center, 1.5, found);
      assertEquals(expected, new HashSet<>(found));
      // Comparing sizes as well as sets catches an entity that is reported twice.
      assertEquals(expected.size(), found.size());
   }

   static final class Position implements Component<SpatialSystemTest> {
      Vector3d position;

      Position() {
      }

      Position(@Nonnull Vector3d position) {
         this.position = position;
      }

      @Nonnull
      @Override
      public Component<SpatialSystemTest> clone() {
         // Copies the vector, so a clone never shares a mutable Vector3d with the original.
         return new Position(new Vector3d(this.position));
      }
   }
}
