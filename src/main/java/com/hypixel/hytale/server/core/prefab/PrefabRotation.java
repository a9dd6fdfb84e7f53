/*
 * Four quarter-turn rotations, with a parser that takes either the constant name or the degrees
 * written after its "ROTATION_" prefix.
 */
package com.hypixel.hytale.server.core.prefab;

import javax.annotation.Nonnull;

/**
 * A quarter-turn rotation of a prefab about the vertical axis.
 */
public enum PrefabRotation {
   ROTATION_0,
   ROTATION_90,
   ROTATION_180,
   ROTATION_270;

   public static final PrefabRotation[] VALUES = values();

   /**
    * Accepts the constant name or the angle in degrees ("ROTATION_90" or "90").
    */
   @Nonnull
   public static PrefabRotation valueOfExtended(@Nonnull String value) {
      for (PrefabRotation rotation : VALUES) {
         // Matching is exact and case-sensitive: "180" and "ROTATION_180" both give ROTATION_180,
         // while "90.0" or "rotation_90" reach the exception below.
         if (rotation.name().equals(value) || rotation.name().substring("ROTATION_".length()).equals(value)) {
            return rotation;
         }
      }

      throw new IllegalArgumentException("Unknown prefab rotation: " + value);
   }
}
