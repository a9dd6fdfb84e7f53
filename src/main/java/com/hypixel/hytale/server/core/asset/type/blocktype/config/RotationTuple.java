/*
 * Packs three quarter-turn rotations into one index from 0 to 63 and unpacks it again, with all 64
 * tuples built once, and turns vectors by a tuple's rotations.
 */
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * The rotation a block is placed with: its yaw, pitch and roll quarter turns. Its index (the rotation index a chunk
 * section stores) is {@code yaw + 4 * pitch + 16 * roll}, by ordinal.
 */
public record RotationTuple(@Nonnull Rotation yaw, @Nonnull Rotation pitch, @Nonnull Rotation roll) {
   /**
    * There are 64 entries because each of the three axes has 4 rotations, and 4 × 4 × 4 = 64.
    */
   private static final RotationTuple[] VALUES = new RotationTuple[64];

   static {
      // Each index is split into 2-bit fields. For example, index 9 is binary 1001, which gives
      // yaw Ninety, pitch OneEighty and roll None, and index() on that tuple returns 1 | 2 << 2 =
      // 9 again.
      for (int index = 0; index < VALUES.length; index++) {
         Rotation[] rotations = Rotation.values();
         VALUES[index] = new RotationTuple(rotations[index & 3], rotations[index >> 2 & 3], rotations[index >> 4 & 3]);
      }
   }

   @Nonnull
   public static RotationTuple get(int index) {
      // An index outside 0 to 63 throws ArrayIndexOutOfBoundsException, and each valid index
      // always returns the same shared instance.
      return VALUES[index];
   }

   public int index() {
      return this.yaw.ordinal() | this.pitch.ordinal() << 2 | this.roll.ordinal() << 4;
   }

   /**
    * A copy of the vector turned by roll (about Z), then pitch (about X), then yaw (about Y).
    */
   @Nonnull
   public Vector3d rotatedVector(@Nonnull Vector3d vector) {
      // The vector is copied first so the caller's vector is unchanged. The order of the turns
      // matters because rotations about different axes do not commute.
      return new Vector3d(vector)
         .rotateZ(Math.toRadians(this.roll.getDegrees()))
         .rotateX(Math.toRadians(this.pitch.getDegrees()))
         .rotateY(Math.toRadians(this.yaw.getDegrees()));
   }
}
