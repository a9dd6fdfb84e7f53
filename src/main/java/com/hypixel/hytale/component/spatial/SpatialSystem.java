/*
 * Each tick clears the resource's shared spatial data and walks every archetype chunk whose
 * archetype passes this system's test. It adds the position and ref of each entity that has a
 * position, then rebuilds the resource's spatial structure from that data. Subclasses only say
 * where an entity is; the resource is found through the resource type given at construction. With
 * scope ALL the plain forEachChunk overload is used; any other scope, ROOT by default, calls the
 * overload with a leading null. Readers of the structure therefore see the entities as they were
 * at this system's last run.
 */
package com.hypixel.hytale.component.spatial;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.HierarchyScope;
import com.hypixel.hytale.component.system.QuerySystem;
import com.hypixel.hytale.component.system.tick.TickingSystem;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Each tick, rebuilds a spatial resource from the refs and positions of the entities its query selects.
 */
public abstract class SpatialSystem<ECS_TYPE> extends TickingSystem<ECS_TYPE> implements QuerySystem<ECS_TYPE> {
   @Nonnull
   private final ResourceType<ECS_TYPE, SpatialResource<Ref<ECS_TYPE>, ECS_TYPE>> resourceType;

   protected SpatialSystem(@Nonnull ResourceType<ECS_TYPE, SpatialResource<Ref<ECS_TYPE>, ECS_TYPE>> resourceType) {
      this.resourceType = resourceType;
   }

   /**
    * The entity's position, or null to leave it out of the index.
    */
   @Nullable
   public abstract Vector3d getPosition(@Nonnull ArchetypeChunk<ECS_TYPE> archetypeChunk, int index);

   @Override
   public void tick(float dt, int systemIndex, @Nonnull Store<ECS_TYPE> store) {
      SpatialResource<Ref<ECS_TYPE>, ECS_TYPE> resource = store.getResource(this.resourceType);
      SpatialData<Ref<ECS_TYPE>> data = resource.getSpatialData();
      // The data object is the same one every tick and belongs to the resource, so clearing it
      // first keeps last tick's refs out of the rebuild.
      data.clear();
      ComponentRegistry<ECS_TYPE> registry = store.getRegistry();
      Query<ECS_TYPE> query = archetype -> this.test(registry, archetype);
      if (this.getHierarchyScope() == HierarchyScope.ALL) {
         store.forEachChunk(query, (archetypeChunk, commandBuffer) -> this.collect(archetypeChunk, data));
      } else {
         store.forEachChunk(null, query, (archetypeChunk, commandBuffer) -> this.collect(archetypeChunk, data));
      }

      resource.getSpatialStructure().rebuild(data);
   }

   private void collect(@Nonnull ArchetypeChunk<ECS_TYPE> archetypeChunk, @Nonnull SpatialData<Ref<ECS_TYPE>> data) {
      for (int index = 0; index < archetypeChunk.size(); index++) {
         Vector3d position = this.getPosition(archetypeChunk, index);
         // Null positions are skipped, so the data can hold fewer entries than the chunk has
         // entities; a chunk of 10 with 3 null positions adds 7.
         if (position != null) {
            data.add(position, archetypeChunk.getReferenceTo(index));
         }
      }
   }
}
