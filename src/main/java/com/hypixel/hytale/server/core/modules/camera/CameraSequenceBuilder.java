/*
 * Collects keyframes in call order along with a byte of flags, then wraps them in a
 * PlayCameraSequence packet that sendTo writes to the player's packet handler. Each convenience
 * method creates a keyframe builder with duration and easing, sets the position and either a
 * rotation or a look-at point, and appends the result.
 */
package com.hypixel.hytale.server.core.modules.camera;

import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.EasingType;
import com.hypixel.hytale.protocol.packets.camera.PlayCameraSequence;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3dc;

/**
 * Builds a camera sequence keyframe by keyframe, with its option flags, and sends it to a player.
 */
public class CameraSequenceBuilder {
   private final List<PlayCameraSequence.Keyframe> keyframes = new ArrayList<>();
   /**
    * Starts at 0. addFlag only ORs bits in, so a flag cannot be cleared once set.
    */
   private byte flags;

   @Nonnull
   public CameraSequenceBuilder keyframe(@Nonnull Vector3dc position, @Nonnull Rotation3f rotation, float duration, @Nonnull EasingType easing) {
      return this.keyframe(new CameraKeyframeBuilder(duration, easing).position(position).rotation(rotation));
   }

   @Nonnull
   public CameraSequenceBuilder keyframeLookingAt(@Nonnull Vector3dc position, @Nonnull Vector3dc lookAt, float duration, @Nonnull EasingType easing) {
      return this.keyframe(new CameraKeyframeBuilder(duration, easing).position(position).lookAt(lookAt));
   }

   @Nonnull
   public CameraSequenceBuilder keyframe(@Nonnull CameraKeyframeBuilder keyframe) {
      // Stores the built keyframe object itself. build creates a new array each time, but the
      // array shares these keyframe objects.
      this.keyframes.add(keyframe.build());
      return this;
   }

   /**
    * Sets the given bits in the sequence's flags.
    */
   @Nonnull
   public CameraSequenceBuilder addFlag(byte flag) {
      // Example: flags 0b01 with flag 0b10 gives 0b11; adding a bit that is already set changes
      // nothing.
      this.flags |= flag;
      return this;
   }

   @Nonnull
   public PlayCameraSequence build() {
      return new PlayCameraSequence(this.flags, this.keyframes.toArray(PlayCameraSequence.Keyframe[]::new));
   }

   public void sendTo(@Nonnull PlayerRef playerRef) {
      // Builds a new packet on every call, so keyframes added after one send appear in the next.
      playerRef.getPacketHandler().write(this.build());
   }
}
