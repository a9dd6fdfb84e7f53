/*
 * Computes a knockback vector whose base direction points from the source toward the target, where
 * the source may first be shifted by a rotated offset. CODEC reads the angle, two angle
 * references, the X and Z source offsets and VelocityY on top of the shared Knockback keys,
 * narrowing each double to float. calculateVector works out a unit direction and falls back to the
 * source's facing when the source and target coincide. It then passes that direction, with angle,
 * force and velocityY, to getFinalVector.
 */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.combat;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.math.vector.Vector3dUtil;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A {@link Knockback} which calculates direction from source to target as a base.
 */
public class RadialKnockback extends Knockback {
   /**
    * Both AngleReference keys carry a nonNull validator, and a field keeps its HeadRotation
    * default when its key is absent. validateForce runs after all keys are decoded.
    */
   public static final BuilderCodec<RadialKnockback> CODEC = BuilderCodec.builder(RadialKnockback.class, RadialKnockback::new, BASE_CODEC)
      .append(
         new KeyedCodec<>("Angle", Codec.DOUBLE),
         (knockbackAttachment, d) -> knockbackAttachment.angle = d.floatValue(),
         knockbackAttachment -> (double)knockbackAttachment.angle
      )
      .documentation(
         "The rotation that will be applied to the knockback vector. For instance, 0 is a backward push, 180 a forward pull and ±90 sideways. From the source's PoV, positive values are left, and negative values right."
      )
      .add()
      .append(
         new KeyedCodec<>("AngleReference", new EnumCodec<>(AngleReference.class)),
         (knockbackAttachment, ar) -> knockbackAttachment.angleReference = ar,
         knockbackAttachment -> knockbackAttachment.angleReference
      )
      .addValidator(Validators.nonNull())
      .documentation(
         "The base angle of the knockback vector. If the knockback source doesn't have the chosen rotation data, the other one will be picked; if none are provided, rotation is assumed to be zero."
      )
      .add()
      .append(
         new KeyedCodec<>("SourceOffsetX", Codec.DOUBLE),
         (knockbackAttachment, d) -> knockbackAttachment.sourceOffsetX = d.floatValue(),
         knockbackAttachment -> (double)knockbackAttachment.sourceOffsetX
      )
      .documentation("The X offset of the source position. Positive values are right and negative values are left.")
      .add()
      .append(
         new KeyedCodec<>("SourceOffsetZ", Codec.DOUBLE),
         (knockbackAttachment, d) -> knockbackAttachment.sourceOffsetZ = d.floatValue(),
         knockbackAttachment -> (double)knockbackAttachment.sourceOffsetZ
      )
      .documentation("The Z offset of the source position. Positive values are forward and negative values backward.")
      .add()
      .append(
         new KeyedCodec<>("SourceOffsetAngleReference", new EnumCodec<>(AngleReference.class)),
         (knockbackAttachment, ar) -> knockbackAttachment.sourceOffsetAngleReference = ar,
         knockbackAttachment -> knockbackAttachment.sourceOffsetAngleReference
      )
      .addValidator(Validators.nonNull())
      .documentation(
         "The reference angle when offsetting the source position. If the knockback source doesn't have the chosen rotation data, the other one will be picked; if none are provided, rotation is assumed to be zero. This only affects knockback with a source offset."
      )
      .add()
      .append(
         new KeyedCodec<>("VelocityY", Codec.DOUBLE),
         (knockbackAttachment, d) -> knockbackAttachment.velocityY = d.floatValue(),
         knockbackAttachment -> (double)knockbackAttachment.velocityY
      )
      .documentation("The Y velocity that will be applied to the target.")
      .add()
      .afterDecode(Knockback::validateForce)
      .build();
   protected float angle;
   protected AngleReference angleReference = AngleReference.HeadRotation;
   /**
    * This reference is independent of angleReference, so the offset can follow body rotation while
    * the fallback direction follows the head, or the other way round.
    */
   protected AngleReference sourceOffsetAngleReference = AngleReference.HeadRotation;
   protected float velocityY;
   /**
    * The plain target-minus-source path in calculateVector is taken only when both offsets are
    * exactly 0.
    */
   protected float sourceOffsetX;
   protected float sourceOffsetZ;

   public RadialKnockback() {
   }

   @Nonnull
   @Override
   public Vector3d calculateVector(@Nonnull Vector3dc source, @Nonnull Vector3dc target, float sourceRot, float sourceHeadRot) {
      // This angle is computed up front but is read only by the fallback for coincident positions;
      // the offset branch uses its own reference angle.
      float rotationAngle = getRotationAngle(sourceRot, sourceHeadRot, this.angleReference);
      Vector3d vector = new Vector3d();
      if (this.sourceOffsetX == 0.0F && this.sourceOffsetZ == 0.0F) {
         // The Y difference is included, so a target above or below the source gives a tilted
         // direction. For example, source (0,0,0) and target (3,0,4) give (3,0,4), which is
         // normalized below to (0.6,0,0.8).
         vector.set(target).sub(source);
      } else {
         // The offset is (-SourceOffsetX, 0, SourceOffsetZ) turned by the angle of SourceOffsetAngleReference, and the
         // result equals target - (source - rotatedOffset). For example, X=1 and Z=2 give (-1, 0,
         // 2) before the rotation. rotateY, add and sub all mutate vector in place.
         float offsetRotationAngle = getRotationAngle(sourceRot, sourceHeadRot, this.sourceOffsetAngleReference);
         vector.set((double)(-this.sourceOffsetX), 0.0, (double)this.sourceOffsetZ).rotateY(offsetRotationAngle).add(target).sub(source);
      }

      // Fall back to the source's facing when source and target (nearly) coincide
      if (vector.lengthSquared() <= 1.0E-8) {
         vector.set(Vector3dUtil.FORWARD);
         vector.rotateY(rotationAngle);
      } else {
         // Normalizing means the result no longer carries the distance between the two positions,
         // so only the direction reaches getFinalVector.
         vector.normalize();
      }

      return getFinalVector(vector, this.angle, this.force, this.velocityY);
   }
}
