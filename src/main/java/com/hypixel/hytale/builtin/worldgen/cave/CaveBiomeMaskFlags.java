/*
 * Holds two ready-made biome masks for cave types.
 */
package com.hypixel.hytale.builtin.worldgen.cave;

import com.hypixel.hytale.builtin.worldgen.util.condition.flag.Int2FlagsCondition;

/**
 * The flags a cave type's biome mask gives a biome id: bit 1 lets the cave be carved there, bit 2
 * lets it be populated, bit 4 lets it continue past the biome.
 */
public final class CaveBiomeMaskFlags {
   /**
    * 7 is 1 | 2 | 4, so every biome may be carved, populated and passed through; the 0 of
    * DEFAULT_DENY grants none of them.
    */
   public static final Int2FlagsCondition DEFAULT_ALLOW = biome -> 7;
   public static final Int2FlagsCondition DEFAULT_DENY = biome -> 0;

   private CaveBiomeMaskFlags() {
   }
}
