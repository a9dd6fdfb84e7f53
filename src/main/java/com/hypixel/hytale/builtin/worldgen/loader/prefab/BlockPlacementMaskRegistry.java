/*
 * Lets one generator build reuse block mask conditions instead of creating duplicates. Two maps
 * hold masks by file key and by any structural key. A list lets retainOrAllocateMask hand back an
 * existing condition whose masks are equal. Every method synchronizes on the registry, so all
 * lookups and inserts happen one at a time.
 */
package com.hypixel.hytale.builtin.worldgen.loader.prefab;

import com.hypixel.hytale.builtin.worldgen.util.condition.BlockMaskCondition;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shares replacement masks within one generator build: by mask file key, by structural key of the
 * authored rules, and by equal resolved content.
 */
public final class BlockPlacementMaskRegistry {
   private final Map<String, BlockMaskCondition> fileMasks = new HashMap<>();
   private final Map<Object, BlockMaskCondition> resolvedMasks = new HashMap<>();
   /**
    * Searched linearly, so each request compares against every condition allocated so far.
    */
   private final List<BlockMaskCondition> allocated = new ArrayList<>();

   @Nullable
   public synchronized BlockMaskCondition getIfPresentFileMask(@Nonnull String key) {
      return this.fileMasks.get(key);
   }

   public synchronized void putFileMask(@Nonnull String key, @Nonnull BlockMaskCondition mask) {
      this.fileMasks.put(key, mask);
   }

   @Nullable
   public synchronized BlockMaskCondition getIfPresentResolvedMask(@Nonnull Object key) {
      return this.resolvedMasks.get(key);
   }

   public synchronized void putResolvedMask(@Nonnull Object key, @Nonnull BlockMaskCondition mask) {
      this.resolvedMasks.put(key, mask);
   }

   /**
    * Returns an already allocated condition with the same masks, or a new one.
    */
   @Nonnull
   public synchronized BlockMaskCondition retainOrAllocateMask(
      @Nonnull BlockMaskCondition.Mask defaultMask, @Nonnull Long2ObjectMap<BlockMaskCondition.Mask> specificMasks
   ) {
      // sameAs compares masks by content, so masks built separately but equal share one condition
      // object.
      for (BlockMaskCondition condition : this.allocated) {
         if (condition.sameAs(defaultMask, specificMasks)) {
            return condition;
         }
      }

      // The given mask and map are stored by reference, not copied, so callers must not change
      // them after this call.
      BlockMaskCondition condition = new BlockMaskCondition();
      condition.set(defaultMask, specificMasks);
      this.allocated.add(condition);
      return condition;
   }
}
