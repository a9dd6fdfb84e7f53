/*
 * Decodes a projectile hit-sphere radius from config. The codec requires the value to be present,
 * non-null and above zero, and the config converts to a protocol HitSphere packet carrying that
 * radius.
 */
package com.hypixel.hytale.server.core.modules.projectile.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.protocol.HitSphere;

import javax.annotation.Nonnull;

public class HitSphereConfig {
  @Nonnull
  public static final BuilderCodec<HitSphereConfig> CODEC = BuilderCodec.builder(HitSphereConfig.class, HitSphereConfig::new)
    .documentation(
      "The sphere the projectile uses to hit entities. The sphere is centered on the model HitBox, and scales with the model. Entity detail boxes turn fully with the target's yaw for this test. Block collisions still use the model HitBox."
    )
    .append(
      new KeyedCodec<>("Radius", Codec.DOUBLE, true),
      (HitSphereConfig o, Double v) -> o.radius = v,
      (HitSphereConfig o) -> o.radius
    )
    .documentation("The radius of the sphere at model scale 1.")
    .addValidator(Validators.nonNull())
    .addValidator(Validators.greaterThan(0.0))
    .add()
    .build();
  /**
   * Boxed so that it stays null until decoded. getRadius unboxes it and throws
   * NullPointerException while it is still null.
   */
  protected Double radius;

  public double getRadius() {
    return this.radius;
  }

  @Nonnull
  public HitSphere toPacket() {
    // Only the radius field is set here; any other fields of the packet keep their defaults.
    HitSphere packet = new HitSphere();
    packet.radius = this.radius;
    return packet;
  }
}
