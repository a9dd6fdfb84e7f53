/*
 * Holds a single codec that reads and writes a float vector under the keys X, Y and Z through
 * joml's public fields. It is the float counterpart of Vector3dUtil.CODEC, with each component
 * handled by Codec.FLOAT.
 */
package com.hypixel.hytale.math.vector;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import org.joml.Vector3f;

/**
 * The codec for joml's {@link Vector3f}.
 */
public final class Vector3fUtil {
   /**
    * A vector as {@code {"X", "Y", "Z"}}; a missing component is 0.
    */
   public static final BuilderCodec<Vector3f> CODEC = BuilderCodec.builder(Vector3f.class, Vector3f::new)
      .append(new KeyedCodec<>("X", Codec.FLOAT), (v, x) -> v.x = x, v -> v.x)
      .add()
      .append(new KeyedCodec<>("Y", Codec.FLOAT), (v, y) -> v.y = y, v -> v.y)
      .add()
      .append(new KeyedCodec<>("Z", Codec.FLOAT), (v, z) -> v.z = z, v -> v.z)
      .add()
      .build();

   private Vector3fUtil() {
   }
}
