/*
 * Wraps another spawn provider and moves its point onto the top block of the point's column. The
 * column is found by chunk index, and its heightmap component gives the top at the local x and z.
 * If the column is not loaded, has no heightmap or has no height there, the point is returned
 * unchanged.
 */
package com.hypixel.hytale.server.core.universe.world.spawn;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.UUID;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Takes the point of another provider and, when its column is loaded and has a top, puts it on that top.
 */
public class FitToHeightMapSpawnProvider implements ISpawnProvider {
   @Nonnull
   private final ISpawnProvider provider;

   public FitToHeightMapSpawnProvider(@Nonnull ISpawnProvider provider) {
      this.provider = provider;
   }

   @Nonnull
   @Override
   public Transform getSpawnPoint(@Nonnull World world, @Nonnull UUID playerUuid) {
      Transform spawn = this.provider.getSpawnPoint(world, playerUuid);
      Vector3d position = spawn.getPosition();
      // Flooring keeps negative coordinates in the right block: x = -0.5 gives -1, not 0.
      int x = (int)Math.floor(position.x);
      int z = (int)Math.floor(position.z);
      ChunkStore chunkStore = world.getChunkStore();
      Ref<ChunkStore> column = chunkStore.getChunkReference(ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(z)));
      HeightmapColumn heightmap = column == null ? null : chunkStore.getStore().getComponentConcurrent(column, HeightmapColumn.getComponentType());
      // The & 31 gives the local column even for negative coordinates: x = -1 gives 31.
      int top = heightmap == null ? HeightmapColumn.NO_HEIGHT : heightmap.getHeight(x & 31, z & 31);
      if (top != HeightmapColumn.NO_HEIGHT) {
         // One above the top block, so the player stands on it: a top of 64 gives y 65. x and z
         // are kept as they were, and the rotation stays as the inner provider set it.
         spawn.setPosition(new Vector3d(position.x, top + 1.0, position.z));
      }

      return spawn;
   }
}
