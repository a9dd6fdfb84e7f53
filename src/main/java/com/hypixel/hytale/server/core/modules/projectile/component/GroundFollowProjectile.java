/*
 * Holds a ground-following projectile's spawn snap and offers a search down a block column for
 * ground under a point. findGroundBelow walks down the column through blockAt, which reads block
 * ids from the world's chunk store. The component itself keeps only the snap, which is set after
 * construction and carried over by clone.
 */
package com.hypixel.hytale.server.core.modules.projectile.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * A projectile that follows the ground (a ground wave). The spawn snap is how many blocks below its
 * launch height the ground it starts on lies.
 */
public class GroundFollowProjectile implements Component<EntityStore> {
   private int spawnSnap;

   @Nonnull
   public static ComponentType<EntityStore, GroundFollowProjectile> getComponentType() {
      return ProjectileModule.get().getGroundFollowProjectileComponentType();
   }

   /**
    * The y a foot stands at on the first solid block at or below {@code footY - 1}, searching at
    * most {@code depth} blocks down; Integer.MIN_VALUE when none is found.
    */
   public static int findGroundBelow(@Nonnull World world, int x, int footY, int z, int depth) {
      ChunkStore chunkStore = world.getChunkStore();

      // Tries depth + 1 foot heights, from footY down to footY - depth inclusive. For footY 10 and
      // depth 3 the blocks checked are at 9, 8, 7 and 6, and a block found at 8 gives 9. A
      // negative depth runs no step and yields Integer.MIN_VALUE.
      for (int y = footY; y >= footY - depth; y--) {
         // Any nonzero block id counts as ground.
         if (blockAt(chunkStore, x, y - 1, z) != 0) {
            return y;
         }
      }

      return Integer.MIN_VALUE;
   }

   /**
    * Block id at a position, or 0 when the chunk section there is absent, no longer valid or has
    * no BlockSection, so such space never counts as ground.
    */
   private static int blockAt(@Nonnull ChunkStore chunkStore, int x, int y, int z) {
      Ref<ChunkStore> section = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
      BlockSection blocks = section == null || !section.isValid() ? null : chunkStore.getStore().getComponentConcurrent(section, BlockSection.getComponentType());
      return blocks == null ? 0 : blocks.get(x, y, z);
   }


   public void setSpawnSnap(int spawnSnap) {
      this.spawnSnap = spawnSnap;
   }

   @Nonnull
   @Override
   public GroundFollowProjectile clone() {
      GroundFollowProjectile copy = new GroundFollowProjectile();
      // Copies the snap so a cloned projectile keeps the same starting offset.
      copy.spawnSnap = this.spawnSnap;
      return copy;
   }
}
