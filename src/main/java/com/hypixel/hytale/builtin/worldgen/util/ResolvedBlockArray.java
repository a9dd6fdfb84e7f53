/*
 * Keeps resolved block entries alongside a set of their packed block and fluid pairs, so contains
 * is a single hash lookup.
 */
package com.hypixel.hytale.builtin.worldgen.util;

import com.hypixel.hytale.math.util.MathUtil;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import javax.annotation.Nonnull;

/**
 * Resolved block entries, with the set of their (block, fluid) pairs packed by MathUtil.packLong.
 */
public final class ResolvedBlockArray {
   @Nonnull
   private final BlockFluidEntry[] entries;
   @Nonnull
   private final LongSet entrySet;

   public ResolvedBlockArray(@Nonnull BlockFluidEntry[] entries) {
      this.entries = entries;
      this.entrySet = new LongOpenHashSet(entries.length);

      for (BlockFluidEntry entry : entries) {
         // Rotation is not packed, so entries that differ only in rotation become one pair in the
         // set.
         this.entrySet.add(MathUtil.packLong(entry.blockId(), entry.fluidId()));
      }
   }

   @Nonnull
   public BlockFluidEntry[] getEntries() {
      // Returns the stored array itself, and changing its contents would not update the set.
      return this.entries;
   }

   @Nonnull
   public LongSet getEntrySet() {
      return this.entrySet;
   }

   public boolean contains(int block, int fluid) {
      return this.entrySet.contains(MathUtil.packLong(block, fluid));
   }
}
