/*
 * Builds a knockback vector from a fixed configured direction, turned about the Y axis by the
 * source's head-rotation yaw and scaled by force. The positions of the source and target are not
 * used. CODEC reads Direction and takes the parent's value when the key is absent. It normalizes
 * the direction after decoding, so the returned vector's length equals force.
 */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.combat;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.math.vector.Vector3dUtil;

import java.util.function.Consumer;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A {@link Knockback} which pushes the target along a configured direction (ignoring the source position), rotated by the source's head rotation and scaled by the force.
 */
public class ForceKnockback extends Knockback {
   public static final BuilderCodec<ForceKnockback> CODEC = BuilderCodec.builder(ForceKnockback.class, ForceKnockback::new, BASE_CODEC)
      .appendInherited(
         new KeyedCodec<>("Direction", Vector3dUtil.CODEC),
         (knockback, value) -> knockback.direction.set(value),
         knockback -> knockback.direction,
         (knockback, parent) -> knockback.direction.set(parent.direction)
      )
      .addValidator(Validators.nonNull())
      .add()
      .afterDecode((Consumer<ForceKnockback>)(knockback -> knockback.direction.normalize()))
      .build();
   /**
    * With the default UP, rotating about Y leaves the vector unchanged, so the push is straight up
    * with a length equal to force.
    */
   private final Vector3d direction = new Vector3d(Vector3dUtil.UP);

   public ForceKnockback() {
   }

   @Nonnull
   @Override
   public Vector3d calculateVector(@Nonnull Vector3dc source, @Nonnull Vector3dc target, float sourceRot, float sourceHeadRot) {
      // The head-rotation reference is hard-wired here, and no config key changes it.
      float yaw = getRotationAngle(sourceRot, sourceHeadRot, AngleReference.HeadRotation);
      Vector3d vel = new Vector3d(this.direction);
      vel.rotateY(yaw);
      vel.mul((double)this.force);
      return vel;
   }

   @Nonnull
   @Override
   public String toString() {
      return "ForceKnockback{direction=" + this.direction + "} " + super.toString();
   }
}
