/*
 * Builds a knockback vector whose horizontal direction comes only from the source's rotation, not
 * from where the source and target stand. CODEC reads angle, angleReference and velocityY from
 * config, on top of the shared Knockback keys. calculateVector then picks a yaw with
 * getRotationAngle and turns FORWARD by that yaw. It passes the result, with angle, force and
 * velocityY, to getFinalVector.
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
 * A {@link Knockback} which pushes the target by angled amount.
 */
public class AngledKnockback extends Knockback {
   /**
    * Angle and VelocityY arrive as doubles and are narrowed to float when decoded, so any
    * precision beyond float is lost. validateForce runs only after every key has been read.
    */
   public static final BuilderCodec<AngledKnockback> CODEC = BuilderCodec.builder(AngledKnockback.class, AngledKnockback::new, BASE_CODEC)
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
         new KeyedCodec<>("VelocityY", Codec.DOUBLE),
         (knockbackAttachment, d) -> knockbackAttachment.velocityY = d.floatValue(),
         knockbackAttachment -> (double)knockbackAttachment.velocityY
      )
      .documentation("The Y velocity that will be applied to the target.")
      .add()
      .afterDecode(Knockback::validateForce)
      .build();
   protected float angle;
   /**
    * This value is kept when the AngleReference key is absent, because CODEC builds each instance
    * through the no-arg constructor before it applies any keys.
    */
   protected AngleReference angleReference = AngleReference.HeadRotation;
   protected float velocityY;

   public AngledKnockback() {
   }

   @Nonnull
   @Override
   public Vector3d calculateVector(@Nonnull Vector3dc source, @Nonnull Vector3dc target, float sourceRot, float sourceHeadRot) {
      // source and target are never read here, so the push is the same wherever the target stands
      // relative to the source.
      float rotationAngle = getRotationAngle(sourceRot, sourceHeadRot, this.angleReference);
      Vector3d vector = new Vector3d();
      vector.set(Vector3dUtil.FORWARD).rotateY(rotationAngle);
      return getFinalVector(vector, this.angle, this.force, this.velocityY);
   }
}
