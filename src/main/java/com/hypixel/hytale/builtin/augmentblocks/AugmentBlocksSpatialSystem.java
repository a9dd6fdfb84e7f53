/*
 * Feeds the spatial index that bench tag syncing searches. For every entity holding both an
 * augment block and block state info, it reports the centre of the block the entity sits on.
 */
package com.hypixel.hytale.builtin.augmentblocks;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.spatial.SpatialSystem;
import com.hypixel.hytale.component.system.HierarchyScope;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Indexes the augment block entities of a world by their block centres, each tick.
 */
public class AugmentBlocksSpatialSystem extends SpatialSystem<ChunkStore> {
   public AugmentBlocksSpatialSystem(@Nonnull ResourceType<ChunkStore, SpatialResource<Ref<ChunkStore>, ChunkStore>> resourceType) {
      super(resourceType);
   }

   @Override
   public Query<ChunkStore> getQuery() {
      // BlockStateInfo is required because worldPos reads it to find the block's section and
      // index.
      return Query.and(AugmentBlock.getComponentType(), BlockModule.BlockStateInfo.getComponentType());
   }

   @Nonnull
   @Override
   public HierarchyScope getHierarchyScope() {
      return HierarchyScope.ALL;
   }

   @Nullable
   @Override
   public Vector3d getPosition(@Nonnull ArchetypeChunk<ChunkStore> archetypeChunk, int index) {
      Ref<ChunkStore> ref = archetypeChunk.getReferenceTo(index);
      Vector3i pos = AugmentBlocksUtils.worldPos(ref.getStore(), ref);
      // Adding 0.5 on each axis moves the corner to the centre, so block (3, -2, 7) is indexed at
      // (3.5, -1.5, 7.5), the same centring syncBenchAugmentTags applies to the bench. A block
      // whose section is gone yields null.
      return pos != null ? new Vector3d(pos).add(0.5, 0.5, 0.5) : null;
   }
}
