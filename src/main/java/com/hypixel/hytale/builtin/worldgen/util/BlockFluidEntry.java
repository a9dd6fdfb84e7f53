/*
 * Bundles a resolved block id, rotation and fluid id, with a shared zero-length array.
 */
package com.hypixel.hytale.builtin.worldgen.util;

/**
 * A resolved block placement: block type index, rotation and fluid index (0 for none).
 */
public record BlockFluidEntry(int blockId, int rotation, int fluidId) {
   public static final BlockFluidEntry[] EMPTY_ARRAY = new BlockFluidEntry[0];
}
