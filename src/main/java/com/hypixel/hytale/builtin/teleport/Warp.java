/*
 * Describes one warp and how it is stored. The codec requires Id and World, while Creator, Version
 * and Position may be missing. The transform is stored as a flat six-value Position array through
 * the private setPositionArray and getPositionArray pair.
 */
package com.hypixel.hytale.builtin.teleport;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * A named place players can teleport to: its world, where in it, who made it ("*Teleporter" for warps owned by a
 * teleporter block) and the version of its data (warps older than 1 have not been checked against their teleporter
 * yet). A warp without a position has no transform.
 */
public class Warp {
   public static final BuilderCodec<Warp> CODEC = BuilderCodec.builder(Warp.class, Warp::new)
      .append(new KeyedCodec<>("Id", Codec.STRING), (warp, id) -> warp.id = id, warp -> warp.id)
      .addValidator(Validators.nonNull())
      .add()
      .append(new KeyedCodec<>("World", Codec.STRING), (warp, world) -> warp.world = world, warp -> warp.world)
      .addValidator(Validators.nonNull())
      .add()
      .append(new KeyedCodec<>("Creator", Codec.STRING), (warp, creator) -> warp.creator = creator, warp -> warp.creator)
      .add()
      .append(new KeyedCodec<>("Version", Codec.INTEGER), (warp, version) -> warp.version = version, warp -> warp.version)
      .add()
      .append(new KeyedCodec<>("Position", Codec.DOUBLE_ARRAY), Warp::setPositionArray, Warp::getPositionArray)
      .documentation("x, y, z, pitch, yaw and roll.")
      .add()
      .build();
   private String id;
   private String world;
   @Nullable
   private String creator;
   private int version;
   @Nullable
   private Transform transform;

   /**
    * Used only by the codec, which fills in the fields afterwards.
    */
   private Warp() {
   }

   /**
    * Version starts at 0 with this constructor.
    */
   public Warp(@Nonnull String id, @Nonnull String world, @Nullable String creator, @Nullable Transform transform) {
      this.id = id;
      this.world = world;
      this.creator = creator;
      this.transform = transform;
   }

   @Nonnull
   public String getId() {
      return this.id;
   }

   @Nonnull
   public String getWorld() {
      return this.world;
   }

   @Nullable
   public String getCreator() {
      return this.creator;
   }

   public int getVersion() {
      return this.version;
   }

   public void setVersion(int version) {
      this.version = version;
   }

   @Nullable
   public Transform getTransform() {
      return this.transform;
   }

   public void setTransform(@Nullable Transform transform) {
      this.transform = transform;
   }

   private void setPositionArray(@Nullable double[] values) {
      // Any array that is not exactly six values gives no transform, not a partial one. For
      // example, [1, 64, 2, 0, 90, 0] becomes position (1, 64, 2) with pitch 0, yaw 90 and roll 0.
      this.transform = values != null && values.length == 6
         ? new Transform(new Vector3d(values[0], values[1], values[2]), new Rotation3f((float) values[3], (float) values[4], (float) values[5]))
         : null;
   }

   @Nullable
   private double[] getPositionArray() {
      if (this.transform == null) {
         // setPositionArray reads null back as no transform.
         return null;
      }

      Vector3d position = this.transform.getPosition();
      Rotation3f rotation = this.transform.getRotation();
      // The float rotation values widen to double, and their order must match indices 3 to 5 in
      // setPositionArray.
      return new double[]{position.x, position.y, position.z, rotation.pitch(), rotation.yaw(), rotation.roll()};
   }
}
