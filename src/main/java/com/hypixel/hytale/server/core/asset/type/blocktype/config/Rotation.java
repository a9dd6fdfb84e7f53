/*
 * Names the four quarter turns, with both the degrees and the packed rotation index derived from
 * the ordinal, so the order of the constants matters.
 */
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

/**
 * A quarter-turn rotation of a block about one axis.
 */
public enum Rotation {
   None,
   Ninety,
   OneEighty,
   TwoSeventy;

   /** The four yaws a block can face, in quarter-turn order. */
   public static final Rotation[] NORMAL = values();

   /**
    * Ordinal times 90, so TwoSeventy gives 3 × 90 = 270.
    */
   public int getDegrees() {
      return this.ordinal() * 90;
   }
}
