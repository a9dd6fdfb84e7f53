/*
 * Reads a pitch and yaw in degrees plus a pivot point, all defaulting to zero. build converts the
 * angles to radians and picks the simplest rotator that fits: the shared NONE instance when both
 * angles are zero, a plain rotator when the pivot is the origin, and an origin-aware rotator
 * otherwise.
 */
package com.hypixel.hytale.builtin.worldgen.assets.prefab;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.procedurallib.random.CoordinateOriginRotator;
import com.hypixel.hytale.procedurallib.random.CoordinateRotator;

import javax.annotation.Nonnull;

public final class CoordinateRotatorValue {
   public static final BuilderCodec<CoordinateRotatorValue> CODEC = BuilderCodec.builder(CoordinateRotatorValue.class, CoordinateRotatorValue::new)
      .append(new KeyedCodec<>("Pitch", Codec.DOUBLE), (value, pitch) -> value.pitch = pitch, value -> value.pitch)
      .documentation("The coordinate pitch in degrees. The default is zero.")
      .add()
      .append(new KeyedCodec<>("Yaw", Codec.DOUBLE), (value, yaw) -> value.yaw = yaw, value -> value.yaw)
      .documentation("The coordinate yaw in degrees. The default is zero.")
      .add()
      .append(new KeyedCodec<>("OriginX", Codec.DOUBLE), (value, x) -> value.originX = x, value -> value.originX)
      .documentation("The world X coordinate of the rotation pivot. The default is zero.")
      .add()
      .append(new KeyedCodec<>("OriginY", Codec.DOUBLE), (value, y) -> value.originY = y, value -> value.originY)
      .documentation("The world Y coordinate of the rotation pivot. The default is zero.")
      .add()
      .append(new KeyedCodec<>("OriginZ", Codec.DOUBLE), (value, z) -> value.originZ = z, value -> value.originZ)
      .documentation("The world Z coordinate of the rotation pivot. The default is zero.")
      .add()
      .build();
   private double pitch;
   private double yaw;
   private double originX;
   private double originY;
   private double originZ;

   @Nonnull
   CoordinateRotator build() {
      // Degrees to radians, using a float-precision factor
      double pitchRadians = this.pitch * 0.01745329238474369;
      // For example, 90 degrees becomes about 1.5708 radians.
      double yawRadians = this.yaw * 0.01745329238474369;
      // The pivot is ignored when both angles are zero, so a nonzero origin without any angle
      // still yields NONE.
      if (pitchRadians == 0.0 && yawRadians == 0.0) {
         return CoordinateRotator.NONE;
      } else {
         // Any single nonzero pivot component selects the origin-aware rotator; -0.0 compares
         // equal to 0.0, so it still counts as the origin.
         return this.originX == 0.0 && this.originY == 0.0 && this.originZ == 0.0
            ? new CoordinateRotator(pitchRadians, yawRadians)
            : new CoordinateOriginRotator(pitchRadians, yawRadians, this.originX, this.originY, this.originZ);
      }
   }
}
