/*
 * Base of the knockback kinds: each decodes through CODEC, shares the Force key from BASE_CODEC
 * and builds its velocity in calculateVector. Kinds pick a yaw with getRotationAngle, which copes
 * with missing rotations, and finish with getFinalVector.
 */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.combat;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * The push a hit gives its target: each kind computes the velocity from the source and target
 * positions and the source's yaws (in radians, NaN when the source has no such rotation).
 */
public abstract class Knockback {
   /**
    * The kinds, chosen by {@code "Type"}.
    */
   public static final CodecMapCodec<Knockback> CODEC = new CodecMapCodec<>("Type");
   /**
    * Abstract, so it only contributes the Force key to the kinds' codecs; the decoded double is
    * narrowed to float.
    */
   public static final BuilderCodec<Knockback> BASE_CODEC = BuilderCodec.abstractBuilder(Knockback.class)
      .append(new KeyedCodec<>("Force", Codec.DOUBLE), (knockback, d) -> knockback.force = d.floatValue(), knockback -> (double)knockback.force)
      .documentation("The speed the target is pushed with.")
      .add()
      .build();
   /**
    * Zero until decoded; validateForce reports a negative value but does not change it.
    */
   protected float force;

   @Nonnull
   public abstract Vector3d calculateVector(@Nonnull Vector3dc source, @Nonnull Vector3dc target, float sourceRot, float sourceHeadRot);

   /**
    * A negative force would turn the push around, which Angle 180 already does.
    */
   protected void validateForce(@Nonnull ExtraInfo extraInfo) {
      if (this.force < 0.0F) {
         extraInfo.getValidationResults().fail("Force must not be negative, use Angle 180 to pull");
      }
   }

   /**
    * The yaw the reference names, or the other one when the source lacks it (NaN), or 0 when it has
    * neither.
    */
   protected static float getRotationAngle(float sourceRot, float sourceHeadRot, @Nonnull AngleReference reference) {
      // Example: with HeadRotation, a NaN head yaw and a body yaw of 1.2 give 1.2; with both yaws
      // NaN the result is 0.
      float preferred = reference == AngleReference.HeadRotation ? sourceHeadRot : sourceRot;
      float other = reference == AngleReference.HeadRotation ? sourceRot : sourceHeadRot;
      if (!Float.isNaN(preferred)) {
         return preferred;
      } else {
         return Float.isNaN(other) ? 0.0F : other;
      }
   }

   /**
    * Turns the base direction by angle degrees about Y (positive to the source's left), scales it
    * by force and sets the vertical speed to velocityY.
    */
   @Nonnull
   protected static Vector3d getFinalVector(@Nonnull Vector3d vector, float angle, float force, float velocityY) {
      // Rotates and scales the passed vector in place and returns that same object. Example: (0,
      // 0, -1) with angle 90 and force 2 becomes about (-2, 0, 0) before y is replaced.
      vector.rotateY(Math.toRadians(angle)).mul(force);
      // Whatever y the base vector had, and its scaling by force, are discarded here.
      vector.y = velocityY;
      return vector;
   }

   @Nonnull
   @Override
   public String toString() {
      return "Knockback{force=" + this.force + "}";
   }
}
