/*
 * Decides whether a block being placed may overwrite the existing block and fluid at a spot. It
 * picks the mask registered for the incoming pair, or else the default mask. It then walks that
 * mask's entries in order and returns the replace flag of the first entry that matches the
 * existing pair. Masks and entries compare by content, which lets BlockPlacementMaskRegistry reuse
 * equal conditions.
 */
package com.hypixel.hytale.builtin.worldgen.util.condition;

import com.hypixel.hytale.builtin.worldgen.util.ResolvedBlockArray;
import com.hypixel.hytale.math.util.MathUtil;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Decides whether a placed block may replace the block already at a position. The mask for the
 * placed (block, fluid) pair, or the default mask, is matched against the existing block: its
 * first matching entry answers.
 */
public class BlockMaskCondition {
   /** Replaces anything. */
   public static final BlockMaskCondition.Mask DEFAULT_MASK = new BlockMaskCondition.Mask(new MaskEntry[]{MaskEntry.WILDCARD_TRUE});
   /**
    * Has no specific masks and uses the default mask, so it allows every replacement.
    */
   public static final BlockMaskCondition DEFAULT_TRUE = new BlockMaskCondition();
   @Nonnull
   private BlockMaskCondition.Mask defaultMask = DEFAULT_MASK;
   @Nonnull
   private Long2ObjectMap<BlockMaskCondition.Mask> specificMasks = Long2ObjectMaps.emptyMap();

   /**
    * Stores both references as given, so later edits to the map change this condition's answers.
    */
   public void set(@Nonnull BlockMaskCondition.Mask defaultMask, @Nonnull Long2ObjectMap<BlockMaskCondition.Mask> specificMasks) {
      this.defaultMask = defaultMask;
      this.specificMasks = specificMasks;
   }

   public boolean eval(int currentBlock, int currentFluid, int nextBlock, int nextFluid) {
      // The lookup key is the incoming block and fluid, not the existing ones. Placing a block
      // with fluid 0 uses the mask keyed by packLong of that block id and 0.
      BlockMaskCondition.Mask mask = this.specificMasks.get(MathUtil.packLong(nextBlock, nextFluid));
      return (mask == null ? this.defaultMask : mask).eval(currentBlock, currentFluid);
   }

   public boolean sameAs(@Nonnull BlockMaskCondition.Mask defaultMask, @Nonnull Long2ObjectMap<BlockMaskCondition.Mask> specificMasks) {
      return this.defaultMask.equals(defaultMask) && this.specificMasks.equals(specificMasks);
   }

   /**
    * Ordered rules; a position no rule matches is not replaced.
    */
   public record Mask(@Nonnull MaskEntry[] entries) {
      public boolean eval(int block, int fluid) {
         for (MaskEntry entry : this.entries) {
            if (entry.matches(block, fluid)) {
               return entry.replace;
            }
         }

         // An empty mask therefore refuses every replacement.
         return false;
      }

      @Override
      public boolean equals(Object o) {
         // Arrays.equals compares entries in order, so the same entries in another order make a
         // different mask. This matters because the first match answers.
         return o instanceof Mask other && java.util.Arrays.equals(this.entries, other.entries);
      }

      @Override
      public int hashCode() {
         return java.util.Arrays.hashCode(this.entries);
      }
   }

   /**
    * Matches the listed existing blocks, or every block when it has none (a wildcard).
    */
   public static final class MaskEntry {
      public static final MaskEntry WILDCARD_TRUE = new MaskEntry(null, true);
      public static final MaskEntry WILDCARD_FALSE = new MaskEntry(null, false);
      @Nullable
      private ResolvedBlockArray blocks;
      private boolean replace;

      public MaskEntry() {
      }

      private MaskEntry(@Nullable ResolvedBlockArray blocks, boolean replace) {
         this.blocks = blocks;
         this.replace = replace;
      }

      public void set(@Nonnull ResolvedBlockArray blocks, boolean replace) {
         this.blocks = blocks;
         this.replace = replace;
      }

      boolean matches(int block, int fluid) {
         // The fluid must match too: a list holding only a block with fluid 0 does not match that
         // block holding a fluid.
         return this.blocks == null || this.blocks.contains(block, fluid);
      }

      @Override
      public boolean equals(Object o) {
         // Compares the packed pair sets rather than the arrays. Two lists with the same pairs are
         // equal even in another order or with different rotations.
         return o instanceof MaskEntry other
            && this.replace == other.replace
            && (this.blocks == null ? other.blocks == null : other.blocks != null && this.blocks.getEntrySet().equals(other.blocks.getEntrySet()));
      }

      @Override
      public int hashCode() {
         // Built from the same set and flag that equals compares, so equal entries get equal
         // hashes.
         return (this.blocks == null ? 0 : this.blocks.getEntrySet().hashCode()) * 31 + (this.replace ? 1 : 0);
      }
   }
}
