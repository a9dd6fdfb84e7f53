/*
 * Runs when an entity with an AugmentBlock is added to a chunk store and lifts its level to what
 * the shared progression of its key implies. It only reads the progression; raising it is left to
 * AugmentUpgrades. The component is changed in the holder itself, so the new level is what the
 * added entity carries.
 */
package com.hypixel.hytale.builtin.augmentblocks.progression;

import com.hypixel.hytale.builtin.augmentblocks.AugmentBlock;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.HierarchyScope;
import com.hypixel.hytale.component.system.HolderSystem;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

/**
 * Brings an augment block that enters a participating world up to the shared progression of its key: to the
 * progression level minus the block's offset, capped at its last level. A block already higher is left as it is.
 */
public class AugmentProgressionRestoreSystem extends HolderSystem<ChunkStore> {
   @Nonnull
   private final ComponentType<ChunkStore, AugmentBlock> augmentBlockComponentType;

   public AugmentProgressionRestoreSystem(@Nonnull ComponentType<ChunkStore, AugmentBlock> augmentBlockComponentType) {
      this.augmentBlockComponentType = augmentBlockComponentType;
   }

   @Override
   public Query<ChunkStore> getQuery() {
      // The component type serves as the query, so every entity with an AugmentBlock is matched.
      return this.augmentBlockComponentType;
   }

   @Nonnull
   @Override
   public HierarchyScope getHierarchyScope() {
      return HierarchyScope.ALL;
   }

   @Override
   public void onEntityAdd(@Nonnull Holder<ChunkStore> holder, @Nonnull AddReason reason, @Nonnull Store<ChunkStore> store) {
      AugmentBlock block = holder.getComponent(this.augmentBlockComponentType);
      // Blocks without a key, and blocks in worlds that do not take part, keep their own saved
      // level.
      if (block == null || block.getProgressionKey() == null || !AugmentProgression.participates(store.getExternalData().getWorld())) {
         return;
      }

      // Progression 5 with offset 2 gives 3; a result of 0 or below never passes the check below.
      int restored = AugmentProgression.getLevel(block.getProgressionKey()) - block.getProgressionLevelOffset();
      if (restored > block.getCurrentLevel()) {
         // setCurrentLevel caps the result at the block's last level, so with only two levels, 3
         // becomes 2.
         block.setCurrentLevel(restored);
      }
   }

   /**
    * Nothing is undone on removal; the progression stays as raised.
    */
   @Override
   public void onEntityRemoved(@Nonnull Holder<ChunkStore> holder, @Nonnull RemoveReason reason, @Nonnull Store<ChunkStore> store) {
   }
}
