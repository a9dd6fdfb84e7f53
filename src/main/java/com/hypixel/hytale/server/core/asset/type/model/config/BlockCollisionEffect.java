/*
 * Describes a collision sphere that follows a named model node, together with ordered rules that
 * choose a particle or sound when the sphere starts touching a block or fluid. The outer CODEC
 * decodes and validates the sphere fields and the nested Rule array. Each Rule's afterDecode step
 * turns a SoundEventId into an asset index. scaled derives a copy for a given model scale, and
 * toPacket converts the sphere and every rule into protocol objects. Decoding a Rule that sets
 * SoundEventId reads the SoundEvent asset map, so that map has to be available whenever these
 * assets are decoded.
 */
package com.hypixel.hytale.server.core.asset.type.model.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.math.vector.Vector3fUtil;
import com.hypixel.hytale.protocol.BlockCollisionContact;
import com.hypixel.hytale.protocol.BlockCollisionEffectRule;
import com.hypixel.hytale.protocol.BlockParticleEvent;
import com.hypixel.hytale.protocol.BlockSoundEvent;
import com.hypixel.hytale.server.core.asset.type.particle.config.ParticleSystem;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.asset.type.soundevent.validator.SoundEventValidators;
import com.hypixel.hytale.server.core.io.NetworkSerializable;

import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nonnull;

import org.joml.Vector3f;
import org.joml.Vector3fc;

public class BlockCollisionEffect implements NetworkSerializable<com.hypixel.hytale.protocol.BlockCollisionEffect> {
   /**
    * Radius is read as a double and narrowed to float, then widened again on encode, so a value
    * such as 0.1 may not round-trip to exactly the same decimal. The PositionOffset getter hands
    * out a new Vector3f, so encoding never exposes the stored vector. TargetNodeName and Rules
    * must be non-null, Rules must be non-empty and Radius must be at least 0. PositionOffset has
    * no validator and may stay null.
    */
   @Nonnull
   public static final BuilderCodec<BlockCollisionEffect> CODEC = BuilderCodec.builder(BlockCollisionEffect.class, BlockCollisionEffect::new)
      .<String>append(
         new KeyedCodec<>("TargetNodeName", Codec.STRING),
         (effect, s) -> effect.targetNodeName = s,
         blockCollisionEffect -> blockCollisionEffect.targetNodeName
      )
      .addValidator(Validators.nonNull())
      .documentation("The model node that carries the sphere. The sphere follows the node as it animates.")
      .add()
      .<Double>append(
         new KeyedCodec<>("Radius", Codec.DOUBLE),
         (effect, d) -> effect.radius = d.floatValue(),
         blockCollisionEffect -> (double)blockCollisionEffect.radius
      )
      .addValidator(Validators.greaterThanOrEqual(Double.valueOf(0.0)))
      .documentation("The radius of the sphere, in blocks at model scale 1.")
      .add()
      .<Vector3f>append(
         new KeyedCodec<>("PositionOffset", Vector3fUtil.CODEC),
         (effect, v) -> effect.positionOffset = v,
         effect -> effect.positionOffset != null ? new Vector3f(effect.positionOffset) : null
      )
      .documentation("Moves the sphere centre away from the node along the node axes, in blocks at model scale 1.")
      .add()
      .<Rule[]>append(
         new KeyedCodec<>("Rules", Rule.ARRAY_CODEC), (effect, rules) -> effect.rules = rules, blockCollisionEffect -> blockCollisionEffect.rules
      )
      .addValidator(Validators.nonNull())
      .addValidator(Validators.nonEmptyArray())
      .documentation(
         "The rules to check, in order, when the sphere starts to touch something. The first rule that matches plays its effect."
      )
      .add()
      .build();
   /**
    * Decodes a list of effects with the same per-element validation as CODEC.
    */
   @Nonnull
   public static final ArrayCodec<BlockCollisionEffect> ARRAY_CODEC = new ArrayCodec<>(CODEC, size -> new BlockCollisionEffect[size]);
   protected String targetNodeName;
   protected float radius;
   /**
    * May be null. scaled and toPacket both pass null through unchanged.
    */
   protected Vector3fc positionOffset;
   protected BlockCollisionEffect.Rule[] rules;

   /**
    * Used only as the codec factory. Fields stay unset until decoding fills them.
    */
   protected BlockCollisionEffect() {
   }

   /**
    * Shallow copy: positionOffset and the rules array are shared with the source, so neither may
    * be changed in place without affecting both objects.
    */
   protected BlockCollisionEffect(@Nonnull BlockCollisionEffect blockCollisionEffect) {
      this.targetNodeName = blockCollisionEffect.targetNodeName;
      this.radius = blockCollisionEffect.radius;
      this.positionOffset = blockCollisionEffect.positionOffset;
      this.rules = blockCollisionEffect.rules;
   }

   /**
    * Returns a copy sized for a model scale. For example, radius 0.5 with offset (0, 1, 0) at
    * scale 2 gives radius 1.0 and offset (0, 2, 0). Rules are shared with this instance and are
    * not scaled.
    */
   @Nonnull
   public BlockCollisionEffect scaled(float scale) {
      BlockCollisionEffect copy = new BlockCollisionEffect(this);
      copy.radius = this.radius * scale;
      if (this.positionOffset != null) {
         // JOML's mul with a destination writes into the new vector. The offset that the copy
         // still shares with this instance is therefore left untouched.
         copy.positionOffset = this.positionOffset.mul(scale, new Vector3f());
      }

      return copy;
   }

   /**
    * The offset is copied by reference into the packet. Rules are converted one by one, so the
    * packet array has the same length and order.
    */
   @Nonnull
   @Override
   public com.hypixel.hytale.protocol.BlockCollisionEffect toPacket() {
      com.hypixel.hytale.protocol.BlockCollisionEffect packet = new com.hypixel.hytale.protocol.BlockCollisionEffect();
      packet.targetNodeName = this.targetNodeName;
      packet.radius = this.radius;
      packet.positionOffset = this.positionOffset;
      // When rules is null, packet.rules is left at whatever the protocol object's constructor
      // set.
      if (this.rules != null) {
         packet.rules = new BlockCollisionEffectRule[this.rules.length];

         for (int i = 0; i < this.rules.length; i++) {
            packet.rules[i] = this.rules[i].toPacket();
         }
      }

      return packet;
   }

   /**
    * Float.compare treats NaN as equal to NaN and 0.0 as different from -0.0. Rules are compared
    * element by element using Rule.equals.
    */
   @Override
   public boolean equals(Object o) {
      if (this == o) {
         return true;
      } else if (!(o instanceof BlockCollisionEffect that)) {
         return false;
      } else {
         return Float.compare(this.radius, that.radius) != 0
            ? false
            : Objects.equals(this.targetNodeName, that.targetNodeName)
               && Objects.equals(this.positionOffset, that.positionOffset)
               && Arrays.equals((Object[])this.rules, (Object[])that.rules);
      }
   }

   /**
    * Uses the same fields as equals. The boxed Float hash agrees with Float.compare on which
    * radius values count as equal.
    */
   @Override
   public int hashCode() {
      int result = Objects.hash(new Object[]{this.targetNodeName, this.radius, this.positionOffset});
      return 31 * result + Arrays.hashCode((Object[])this.rules);
   }

   @Nonnull
   @Override
   public String toString() {
      return "BlockCollisionEffect{targetNodeName='"
         + this.targetNodeName
         + "', radius="
         + this.radius
         + ", positionOffset="
         + this.positionOffset
         + ", rules="
         + Arrays.toString((Object[])this.rules)
         + "}";
   }

   /**
    * A single match rule: the kind of contact it reacts to, plus at most one particle source and
    * at most one sound source.
    */
   public static class Rule implements NetworkSerializable<BlockCollisionEffectRule> {
      /**
       * Only Contact is required. ParticleSystemId and SoundEventId must name assets known to
       * their validator caches, and SoundEventId must also pass SoundEventValidators.MONO. The
       * cross-field validator then restricts which combinations are allowed, and afterDecode
       * resolves the sound index.
       */
      @Nonnull
      public static final BuilderCodec<BlockCollisionEffect.Rule> CODEC = BuilderCodec.builder(
            BlockCollisionEffect.Rule.class, BlockCollisionEffect.Rule::new
         )
         .<BlockCollisionContact>append(
            new KeyedCodec<>("Contact", new EnumCodec<>(BlockCollisionContact.class)),
            (rule, contact) -> rule.contact = contact,
            rule -> rule.contact
         )
         .addValidator(Validators.nonNull())
         .documentation(
            "What the sphere must touch for the rule to match. Block matches the collision boxes of solid blocks. Fluid matches the surface of a fluid."
         )
         .add()
         .<BlockParticleEvent>append(
            new KeyedCodec<>("ParticleEvent", new EnumCodec<>(BlockParticleEvent.class)),
            (rule, event) -> rule.particleEvent = event,
            rule -> rule.particleEvent
         )
         .documentation("Plays this event from the particle set of the block or fluid that the sphere touches.")
         .add()
         .<String>append(
            new KeyedCodec<>("ParticleSystemId", Codec.STRING), (rule, s) -> rule.particleSystemId = s, rule -> rule.particleSystemId
         )
         .addValidator(ParticleSystem.VALIDATOR_CACHE.getValidator())
         .documentation("Plays this particle system, whatever the sphere touches.")
         .add()
         .<BlockSoundEvent>append(
            new KeyedCodec<>("SoundEvent", new EnumCodec<>(BlockSoundEvent.class)), (rule, event) -> rule.soundEvent = event, rule -> rule.soundEvent
         )
         .documentation("Plays this event from the sound set of the block or fluid that the sphere touches.")
         .add()
         .<String>append(new KeyedCodec<>("SoundEventId", Codec.STRING), (rule, s) -> rule.soundEventId = s, rule -> rule.soundEventId)
         .addValidator(SoundEvent.VALIDATOR_CACHE.getValidator())
         .addValidator(SoundEventValidators.MONO)
         .documentation("Plays this sound event, whatever the sphere touches.")
         .add()
         .validator((rule, results) -> {
            // The two particle fields are mutually exclusive. ParticleEvent combined with
            // SoundEventId is still allowed, because the sound check is separate.
            if (rule.particleEvent != null && rule.particleSystemId != null) {
               results.fail("A BlockCollisionEffects rule must not set both ParticleEvent and ParticleSystemId");
            }

            if (rule.soundEvent != null && rule.soundEventId != null) {
               results.fail("A BlockCollisionEffects rule must not set both SoundEvent and SoundEventId");
            }

            // A rule that sets only Contact is rejected, because matching it would produce
            // nothing.
            if (rule.particleEvent == null && rule.particleSystemId == null && rule.soundEvent == null && rule.soundEventId == null) {
               results.fail("A BlockCollisionEffects rule must set a particle or a sound");
            }
         })
         .afterDecode(BlockCollisionEffect.Rule::processConfig)
         .build();
      @Nonnull
      public static final ArrayCodec<BlockCollisionEffect.Rule> ARRAY_CODEC = new ArrayCodec<>(CODEC, size -> new BlockCollisionEffect.Rule[size]);
      protected BlockCollisionContact contact;
      protected BlockParticleEvent particleEvent;
      protected String particleSystemId;
      protected BlockSoundEvent soundEvent;
      protected String soundEventId;
      /**
       * Derived from soundEventId and kept out of the codec, equals and hashCode. It stays 0 when
       * no SoundEventId is set.
       */
      protected transient int soundEventIndex = 0;

      protected Rule() {
      }

      /**
       * Sends the resolved soundEventIndex in place of soundEventId. The string id never reaches
       * the packet.
       */
      @Nonnull
      @Override
      public BlockCollisionEffectRule toPacket() {
         BlockCollisionEffectRule packet = new BlockCollisionEffectRule();
         packet.contact = this.contact;
         packet.particleEvent = this.particleEvent;
         packet.particleSystemId = this.particleSystemId;
         packet.soundEvent = this.soundEvent;
         packet.soundEventIndex = this.soundEventIndex;
         return packet;
      }

      /**
       * Looks up the asset map index for the configured id. Without this call toPacket would send
       * index 0.
       */
      protected void processConfig() {
         if (this.soundEventId != null) {
            this.soundEventIndex = SoundEvent.getAssetMap().getIndex(this.soundEventId);
         }
      }

      /**
       * soundEventIndex is left out because it is derived from soundEventId, which is compared
       * directly.
       */
      @Override
      public boolean equals(Object o) {
         if (this == o) {
            return true;
         } else if (!(o instanceof BlockCollisionEffect.Rule that)) {
            return false;
         } else {
            return this.contact != that.contact
               ? false
               : this.particleEvent == that.particleEvent
                  && Objects.equals(this.particleSystemId, that.particleSystemId)
                  && this.soundEvent == that.soundEvent
                  && Objects.equals(this.soundEventId, that.soundEventId);
         }
      }

      /**
       * Hashes exactly the fields that equals compares.
       */
      @Override
      public int hashCode() {
         return Objects.hash(new Object[]{this.contact, this.particleEvent, this.particleSystemId, this.soundEvent, this.soundEventId});
      }

      @Nonnull
      @Override
      public String toString() {
         return "Rule{contact="
            + this.contact
            + ", particleEvent="
            + this.particleEvent
            + ", particleSystemId='"
            + this.particleSystemId
            + "', soundEvent="
            + this.soundEvent
            + ", soundEventId='"
            + this.soundEventId
            + "'}";
      }
   }
}
