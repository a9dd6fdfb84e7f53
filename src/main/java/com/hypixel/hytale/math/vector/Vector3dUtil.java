/*
 * Stateless; the helpers write into a caller-supplied dest and return it, so they allocate no
 * vector.
 */
package com.hypixel.hytale.math.vector;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Constants, the codec and helpers for joml's {@link Vector3d}. Forward is -Z, the direction of
 * yaw 0 and pitch 0.
 */
public final class Vector3dUtil {
   public static final Vector3dc FORWARD = new Vector3d(0.0, 0.0, -1.0);
   public static final Vector3dc UP = new Vector3d(0.0, 1.0, 0.0);
   /**
    * A vector as {@code {"X", "Y", "Z"}}; a missing component is 0.
    */
   public static final BuilderCodec<Vector3d> CODEC = BuilderCodec.builder(Vector3d.class, Vector3d::new)
      .append(new KeyedCodec<>("X", Codec.DOUBLE), (v, x) -> v.x = x, v -> v.x)
      .add()
      .append(new KeyedCodec<>("Y", Codec.DOUBLE), (v, y) -> v.y = y, v -> v.y)
      .add()
      .append(new KeyedCodec<>("Z", Codec.DOUBLE), (v, z) -> v.z = z, v -> v.z)
      .add()
      .build();

   private Vector3dUtil() {
   }

   /**
    * Sets dest to the unit look direction for yaw and pitch in radians: FORWARD pitched about X,
    * then turned about Y.
    */
   @Nonnull
   public static Vector3d setYawPitch(double yaw, double pitch, @Nonnull Vector3d dest) {
      double horizontal = Math.cos(pitch);
      // Yaw 0 and pitch 0 give (0, 0, -1), which is FORWARD; yaw PI/2 gives (-1, 0, 0); pitch PI/2
      // gives UP. The length is cos²p·(sin²y+cos²y)+sin²p = 1, so the result is unit length up to
      // rounding.
      return dest.set(-Math.sin(yaw) * horizontal, Math.sin(pitch), -Math.cos(yaw) * horizontal);
   }

   /**
    * The point at t on the quadratic Bezier curve from p0 through control p1 to p2, stored in dest.
    */
   @Nonnull
   public static Vector3d quadraticBezier(@Nonnull Vector3d p0, @Nonnull Vector3d p1, @Nonnull Vector3d p2, double t, @Nonnull Vector3d dest) {
      double u = 1.0 - t;
      double a = u * u;
      double b = 2.0 * u * t;
      double c = t * t;
      // All three components are computed before set, so dest may be one of the inputs. t is not
      // clamped: t=0 gives p0, t=1 gives p2, t=0.5 gives 0.25·p0 + 0.5·p1 + 0.25·p2, and values
      // outside [0, 1] extrapolate.
      return dest.set(a * p0.x + b * p1.x + c * p2.x, a * p0.y + b * p1.y + c * p2.y, a * p0.z + b * p1.z + c * p2.z);
   }
}
