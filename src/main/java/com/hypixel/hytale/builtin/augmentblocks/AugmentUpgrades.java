/*
 * Performs one paid upgrade step in a fixed order: validity, next level, required tags, whether
 * the inventory can pay, payment, level increase, save mark, and last the shared progression. Each
 * failing check returns its Result before anything changes, so a caller can show why the upgrade
 * did not happen. Payment walks the player's combined inventory slot by slot until each material's
 * quantity is covered.
 */
package com.hypixel.hytale.builtin.augmentblocks;

import com.hypixel.hytale.builtin.augmentblocks.config.AugmentBlockUpgradeLevel;
import com.hypixel.hytale.builtin.augmentblocks.progression.AugmentProgression;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * Upgrading an augment block by one level, paid from the player's inventory (hotbar first).
 */
public final class AugmentUpgrades {
   private AugmentUpgrades() {
   }

   /**
    * Whether the block may take the given level: it must still exist and hold every tag the level requires.
    */
   public static boolean requirementsMet(@Nonnull Ref<ChunkStore> blockRef, @Nonnull AugmentBlock block, @Nonnull AugmentBlockUpgradeLevel level) {
      return blockRef.isValid() && block.hasTags(level.getRequiredTags());
   }

   /**
    * Takes the next level's cost from the player and raises the block one level, and the shared progression of its
    * key with it in a participating world.
    */
   @Nonnull
   public static AugmentUpgrades.Result tryUpgrade(
      @Nonnull Ref<EntityStore> ref, @Nonnull Store<EntityStore> store, @Nonnull Ref<ChunkStore> blockRef, @Nonnull AugmentBlock block
   ) {
      if (!blockRef.isValid() || !ref.isValid()) {
         return AugmentUpgrades.Result.Invalid;
      }

      // Levels are 1-based, so at level 2 of 3 this reads levels[2]; at level 3 of 3 it is null.
      AugmentBlockUpgradeLevel next = block.getLevel(block.getCurrentLevel() + 1);
      if (next == null) {
         return AugmentUpgrades.Result.FullyUpgraded;
      }

      if (!requirementsMet(blockRef, block, next)) {
         return AugmentUpgrades.Result.RequirementsNotMet;
      }

      ItemContainer inventory = InventoryComponent.getCombined(store, ref, InventoryComponent.HOTBAR_FIRST);
      List<MaterialQuantity> cost = List.of(next.getCost());
      // The whole cost is checked before any item is taken, so a shortfall leaves the inventory
      // unchanged.
      if (!inventory.canRemoveMaterials(cost, true, true)) {
         return AugmentUpgrades.Result.MissingMaterials;
      }

      for (MaterialQuantity material : cost) {
         removeMaterial(inventory, material);
      }

      // No clamping happens here, since a non-null next level means the current level plus one is
      // at most the max.
      block.setCurrentLevel(block.getCurrentLevel() + 1);
      Store<ChunkStore> chunkStore = blockRef.getStore();
      AugmentBlocksUtils.markNeedsSaving(chunkStore, blockRef);
      if (block.getProgressionKey() != null && AugmentProgression.participates(chunkStore.getExternalData().getWorld())) {
         // The key's progression is the offset plus the new level: offset 2 and new level 3 raise
         // it to 5, and the restore system subtracts the offset again.
         AugmentProgression.raise(block.getProgressionKey(), block.getProgressionLevelOffset() + block.getCurrentLevel());
      }

      return AugmentUpgrades.Result.Upgraded;
   }

   private static void removeMaterial(@Nonnull ItemContainer inventory, @Nonnull MaterialQuantity material) {
      int left = material.getQuantity();
      for (int slot = 0; slot < inventory.getCapacity() && left > 0 && material.getItemId() != null; slot++) {
         ItemStack stack = inventory.getItemStack(slot);
         if (stack != null && stack.getItemId().equals(material.getItemId())) {
            // Needing 5 with a first matching stack of 3 empties that slot and leaves 2; a
            // following stack of 10 is cut to 8.
            int taken = Math.min(left, stack.getQuantity());
            left -= taken;
            inventory.setItemStack(slot, taken == stack.getQuantity() ? null : new ItemStack(stack.getItemId(), stack.getQuantity() - taken));
         }
      }
   }

   public enum Result {
      Upgraded,
      /** The block is already at its last level. */
      FullyUpgraded,
      /** The block was swapped for another block; none of the levels here asks for it. */
      Replaced,
      /**
       * The next level asks for a tag the block lacks.
       */
      RequirementsNotMet,
      /**
       * The inventory cannot cover the whole cost, and nothing was taken.
       */
      MissingMaterials,
      /** The block or the player is gone. */
      Invalid;
   }
}
