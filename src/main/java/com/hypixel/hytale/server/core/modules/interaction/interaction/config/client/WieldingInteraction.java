/*
 * A chain step for guarding. The asset may carry an AngledWielding that narrows the guarded
 * directions, which others read through getAngledWielding; tick itself only finishes the step.
 * AngledWielding keeps its two angles in radians in memory while the asset writes them in degrees.
 */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.client;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Holding up a guard while the input is held. Without an angled wielding it guards every direction.
 */
public class WieldingInteraction extends Interaction {
   /**
    * Builds on Interaction.ABSTRACT_CODEC, so id and data come from the shared asset codec. An
    * asset without AngledWielding leaves the field null.
    */
   public static final BuilderCodec<WieldingInteraction> CODEC = BuilderCodec.builder(WieldingInteraction.class, WieldingInteraction::new, Interaction.ABSTRACT_CODEC)
      .append(
         new KeyedCodec<>("AngledWielding", WieldingInteraction.AngledWielding.CODEC),
         (interaction, angled) -> interaction.angledWielding = angled,
         interaction -> interaction.angledWielding
      )
      .documentation("Limits the guard to a window of directions around the wielder's facing.")
      .add()
      .build();
   @Nullable
   protected WieldingInteraction.AngledWielding angledWielding;

   @Nullable
   public WieldingInteraction.AngledWielding getAngledWielding() {
      return this.angledWielding;
   }

   /**
    * The client holds the guard while the input is held; no release reaches the server, so here
    * it finishes at once.
    */
   @Override
   public void tick(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
      context.getState().state = InteractionState.Finished;
   }

   /**
    * The guarded window: its centre relative to the wielder's yaw and its half-width, stored in
    * radians and written in degrees.
    */
   public static class AngledWielding {
      /**
       * Each setter converts degrees to radians and each getter converts back to degrees. Example:
       * Angle 0 with AngleDistance 45 stores 0 and about 0.785 rad, a guard reaching 45 degrees
       * either side of facing, 90 degrees in all. The values pass through float, so a written-back
       * value can differ from the input in its last digits.
       */
      public static final BuilderCodec<WieldingInteraction.AngledWielding> CODEC = BuilderCodec.builder(
            WieldingInteraction.AngledWielding.class, WieldingInteraction.AngledWielding::new
         )
         .append(new KeyedCodec<>("Angle", Codec.Units.DEGREES), (angled, deg) -> angled.angleRad = (float)Math.toRadians(deg), angled -> Math.toDegrees(angled.angleRad))
         .documentation("The centre of the window in degrees; 0 is straight ahead.")
         .add()
         .append(
            new KeyedCodec<>("AngleDistance", Codec.Units.DEGREES),
            (angled, deg) -> angled.angleDistanceRad = (float)Math.toRadians(deg),
            angled -> Math.toDegrees(angled.angleDistanceRad)
         )
         .documentation("How far either side of the centre the guard reaches, in degrees.")
         .add()
         .build();
      /**
       * Radians, as an offset from the wielder's yaw.
       */
      protected float angleRad;
      /**
       * Radians, half the window's width; the full window is twice this value.
       */
      protected float angleDistanceRad;

      public float getAngleRad() {
         return this.angleRad;
      }

      public float getAngleDistanceRad() {
         return this.angleDistanceRad;
      }
   }
}
