/*
 * Fills a single protocol keyframe in place through chained setters and hands that same object out
 * in build. Fields never set keep the keyframe's defaults. rotation and lookAt each set the lookAt
 * flag, so whichever is called last decides which orientation fields the keyframe marks as used.
 */
package com.hypixel.hytale.server.core.modules.camera;

import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.EasingType;
import com.hypixel.hytale.protocol.packets.camera.PlayCameraSequence;

import javax.annotation.Nonnull;

import org.joml.Vector3dc;

/**
 * Builds one keyframe of a camera sequence: the camera's position at its end, its rotation or the point it looks at,
 * and optionally a field of view.
 */
public class CameraKeyframeBuilder {
   @Nonnull
   private final PlayCameraSequence.Keyframe keyframe = new PlayCameraSequence.Keyframe();

   public CameraKeyframeBuilder(float duration, @Nonnull EasingType easing) {
      this.keyframe.duration = duration;
      this.keyframe.easing = easing;
   }

   @Nonnull
   public CameraKeyframeBuilder position(@Nonnull Vector3dc position) {
      this.keyframe.x = position.x();
      this.keyframe.y = position.y();
      this.keyframe.z = position.z();
      return this;
   }

   @Nonnull
   public CameraKeyframeBuilder rotation(@Nonnull Rotation3f rotation) {
      // Clears lookAt so the pitch, yaw and roll below are the active orientation. Coordinates
      // from an earlier lookAt call stay in the object.
      this.keyframe.lookAt = false;
      this.keyframe.pitch = rotation.pitch();
      this.keyframe.yaw = rotation.yaw();
      this.keyframe.roll = rotation.roll();
      return this;
   }

   @Nonnull
   public CameraKeyframeBuilder lookAt(@Nonnull Vector3dc point) {
      this.keyframe.lookAt = true;
      this.keyframe.lookAtX = point.x();
      this.keyframe.lookAtY = point.y();
      this.keyframe.lookAtZ = point.z();
      return this;
   }

   @Nonnull
   public CameraKeyframeBuilder fov(float fov) {
      this.keyframe.fov = fov;
      return this;
   }

   @Nonnull
   PlayCameraSequence.Keyframe build() {
      return this.keyframe;
   }
}
