/*
 * Holds a projectile launch spec decoded from asset data and turns it into per-cast launch data.
 * appendCodec attaches its JSON keys to the codec of whatever asset type embeds it, reaching the
 * instance through an accessor. At cast time, resolve scales the base Distance and Scale by
 * ability attributes from the cast's ImpactModifiers and picks a speed multiplier. It bundles
 * these with the modifiers' attributes, on-hit effects and elemental cause into an
 * AbilityProjectileLaunchData for the launcher. collectAbilityAttributes names the attributes
 * resolve reads, so chain walkers can count them as bound.
 */
package com.hypixel.hytale.builtin.abilities.trigger;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.server.core.codec.ProtocolCodecs;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.AbilityAttributeBinding;
import com.hypixel.hytale.server.core.modules.projectile.component.ImpactModifiers;
import com.hypixel.hytale.server.core.modules.projectile.config.ProjectileConfig;

import java.util.HashMap;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/// Declarative "fire a projectile" data, resolved against a cast's
/// [ImpactModifiers] into an [AbilityProjectileLaunchData].
///
/// Three families of fields:
/// - Launch: the projectile's [ProjectileConfig] by id, whether to ignore the
///   caster's pitch, and `Pierce`/`Distance`, which make the projectile fly
///   through entities and run its hit chain on each, ending its course after
///   Distance (optionally scaled by an ability attribute).
/// - Flight envelope: `Lifetime` ceiling, the `Spectral` flag (fly through
///   blocks), `Scale` with its `ScaleAttribute`, and the `SpeedAttribute`
///   multiplier.
/// - Optional trail particles: bursts of a particle system while the
///   projectile flies, painting its path, scaled by the resolved scale and
///   optionally tinted.
///
/// ### JSON Format
/// ```json
/// {
///   "Projectile": "Ender_Wave",
///   "IgnorePitch": true,
///   "Pierce": true,
///   "Distance": 12.0,
///   "SizeAttribute": "AoeScale",
///   "Lifetime": 2.5,
///   "Spectral": false,
///   "TrailParticles": "Wave_Crack",
///   "TrailInterval": 0.12,
///   "Scale": 1.0,
///   "ScaleAttribute": "AoeScale",
///   "SpeedAttribute": "Speed"
/// }
/// ```
public class AbilityProjectileConfig implements AbilityAttributeBinding {
   /**
    * Decoding requires it to be non-null and a known ProjectileConfig; if it is still null,
    * resolve returns null and nothing is launched.
    */
   @Nullable
   protected String projectileConfigId;
   protected boolean ignorePitch;
   protected boolean pierce;
   /**
    * The launcher only uses this for piercing launches, where it goes into PierceProjectile. For
    * example, Distance 12 with a SizeAttribute resolving to 1.5 gives 18.
    */
   protected float distance = 8.0F;
   @Nullable
   protected String sizeAttribute;
   /**
    * A piercing launch passes this to PierceProjectile. Any other launch gets a despawn timer only
    * when it is above 0, so 0 or less leaves a non-piercing flight without one.
    */
   protected float lifetimeS = 4.0F;
   /**
    * The validator checks only this base value. The launcher rejects the launch if the resolved
    * product is non-finite or not above 0, for example when a scale attribute resolves to 0.
    */
   protected float scale = 1.0F;
   @Nullable
   protected String scaleAttribute;
   @Nullable
   protected String speedAttribute;
   protected boolean spectral;
   @Nullable
   protected String trailParticleId;
   /**
    * The launcher adds a trail only when a particle id is set and this interval is above 0.
    */
   protected float trailIntervalS = 0.15F;
   /**
    * This is multiplied by the resolved projectile scale at launch, so 1.0 with a resolved scale
    * of 2.0 gives bursts at 2.0.
    */
   protected float trailScale = 1.0F;
   @Nullable
   protected Color trailColor;

   public AbilityProjectileConfig() {
   }

   /**
    * Only the two flags are set; every other field keeps its default above.
    */
   public AbilityProjectileConfig(boolean ignorePitch, boolean pierce) {
      this.ignorePitch = ignorePitch;
      this.pierce = pierce;
   }

   /**
    * Every setter and getter goes through config, so it must return the same embedded instance for
    * a given host object. If it returned a fresh one each call, the decoded values would be lost.
    */
   public static <T> void appendCodec(
      @Nonnull BuilderCodec.BuilderBase<T, ?> builder, @Nonnull Function<T, AbilityProjectileConfig> config
   ) {
      builder.append(
            new KeyedCodec<>("Projectile", Codec.STRING),
            (c, s) -> config.apply(c).projectileConfigId = s,
            c -> config.apply(c).projectileConfigId
         )
         .documentation("The ProjectileConfig to launch.")
         .addValidator(ProjectileConfig.VALIDATOR_CACHE.getValidator().late())
         .addValidator(Validators.nonNull())
         .add();
      builder.append(
            new KeyedCodec<>("IgnorePitch", Codec.BOOLEAN),
            (c, p) -> config.apply(c).ignorePitch = p,
            c -> config.apply(c).ignorePitch
         )
         .documentation("Whether to ignore the caster's look pitch and fire level with the ground (e.g. a ground wave).")
         .add();
      builder.append(
            new KeyedCodec<>("Pierce", Codec.BOOLEAN),
            (c, p) -> config.apply(c).pierce = p,
            c -> config.apply(c).pierce
         )
         .documentation("Whether the projectile flies through entities, running its hit chain once per entity crossed. Distance applies only when set.")
         .add();
      builder.append(
            new KeyedCodec<>("Distance", Codec.FLOAT),
            (c, d) -> config.apply(c).distance = d,
            c -> config.apply(c).distance
         )
         .documentation("Piercing only: how far the projectile travels before ending its course.")
         .add();
      builder.append(
            new KeyedCodec<>("SizeAttribute", Codec.STRING),
            (c, s) -> config.apply(c).sizeAttribute = s,
            c -> config.apply(c).sizeAttribute
         )
         .documentation(
            "Name of an ability attribute that scales Distance when the cast carries resolved attributes. Rarely wanted: AoE means the ability's size, not its travel."
         )
         .add();
      builder.append(
            new KeyedCodec<>("Lifetime", Codec.FLOAT),
            (c, t) -> config.apply(c).lifetimeS = t,
            c -> config.apply(c).lifetimeS
         )
         .documentation(
            "Maximum flight time in seconds. A piercing projectile ends its course (and runs its miss chain) there; any other projectile silently despawns, bounding its range."
         )
         .add();
      builder.append(
            new KeyedCodec<>("Scale", Codec.FLOAT), (c, s) -> config.apply(c).scale = s, c -> config.apply(c).scale
         )
         .documentation("Base uniform scale of the projectile's model and hit volume (default 1).")
         .addValidator(Validators.greaterThan(0.0F))
         .add();
      builder.append(
            new KeyedCodec<>("ScaleAttribute", Codec.STRING),
            (c, s) -> config.apply(c).scaleAttribute = s,
            c -> config.apply(c).scaleAttribute
         )
         .documentation("Name of an ability attribute (e.g. AoeScale) that multiplies Scale when the cast carries resolved attributes.")
         .add();
      builder.append(
            new KeyedCodec<>("SpeedAttribute", Codec.STRING),
            (c, s) -> config.apply(c).speedAttribute = s,
            c -> config.apply(c).speedAttribute
         )
         .documentation("Name of an ability attribute (e.g. Speed) that multiplies the ProjectileConfig's LaunchForce when the cast carries resolved attributes.")
         .add();
      builder.append(
            new KeyedCodec<>("Spectral", Codec.BOOLEAN),
            (c, s) -> config.apply(c).spectral = s,
            c -> config.apply(c).spectral
         )
         .documentation(
            "Whether the projectile flies through blocks. When false, an obstacle stops the flight: a piercing projectile ends its course there (and runs the miss chain), any other projectile impacts it."
         )
         .add();
      builder.append(
            new KeyedCodec<>("TrailParticles", Codec.STRING),
            (c, s) -> config.apply(c).trailParticleId = s,
            c -> config.apply(c).trailParticleId
         )
         .documentation(
            "Optional one-shot particle system burst at the projectile's position while it travels, painting its path (e.g. a ground crack). Bursts tint by the cast's element conversion when one applies."
         )
         .add();
      builder.append(
            new KeyedCodec<>("TrailInterval", Codec.FLOAT),
            (c, t) -> config.apply(c).trailIntervalS = t,
            c -> config.apply(c).trailIntervalS
         )
         .documentation("Seconds between trail particle bursts.")
         .add();
      builder.append(
            new KeyedCodec<>("TrailScale", Codec.FLOAT),
            (c, s) -> config.apply(c).trailScale = s,
            c -> config.apply(c).trailScale
         )
         .documentation("Base scale of the trail particle bursts, multiplied by the projectile's resolved scale (e.g. an AoE rune).")
         .add();
      builder.append(
            new KeyedCodec<>("TrailColor", ProtocolCodecs.COLOR),
            (c, trailColor) -> config.apply(c).trailColor = trailColor,
            c -> config.apply(c).trailColor
         )
         .documentation(
            "Base tint of the trail bursts, for greyscale (_GS) particle textures. An element conversion overrides it with the element's color."
         )
         .add();
   }

   /**
    * Returns null only when no projectile id is set. A null impactModifiers yields the base
    * values, a speed of 1 and no attributes, effects or elemental cause.
    */
   @Nullable
   public AbilityProjectileLaunchData resolve(@Nullable ImpactModifiers impactModifiers) {
      if (this.projectileConfigId == null) return null;

      float resolvedDistance = this.distance;
      if (this.sizeAttribute != null && impactModifiers != null) {
         // getAttribute falls back to 1.0, so an attribute the cast did not resolve leaves the
         // distance unchanged.
         resolvedDistance *= impactModifiers.getAttribute(this.sizeAttribute, 1.0F);
      }

      float resolvedScale = this.scale;
      if (this.scaleAttribute != null && impactModifiers != null) {
         resolvedScale *= impactModifiers.getAttribute(this.scaleAttribute, 1.0F);
      }

      // Unlike distance and scale, speed is replaced rather than multiplied, starting from the
      // neutral 1. The launcher hands it to spawnProjectile as the launch-force multiplier.
      float resolvedSpeed = 1.0F;
      if (this.speedAttribute != null && impactModifiers != null) {
         resolvedSpeed = impactModifiers.getAttribute(this.speedAttribute, 1.0F);
      }

      HashMap<String, Float> attributes = null;
      if (impactModifiers != null && impactModifiers.getAttributes() != null) {
         // The map is copied into a new HashMap. The launcher later reads Fork and Ricochet from
         // it to decide on projectile splits.
         attributes = new HashMap<>(impactModifiers.getAttributes());
      }

      // When attributes, effects and elemental cause are all null, the launcher attaches no
      // ImpactModifiers component to the projectile.
      String[] onHitEffectIds = impactModifiers != null ? impactModifiers.getOnHitEffectIds() : null;
      String elementalCauseId = impactModifiers != null ? impactModifiers.getElementalCauseId() : null;

      return new AbilityProjectileLaunchData(
         this.projectileConfigId,
         this.ignorePitch,
         this.pierce,
         resolvedDistance,
         this.lifetimeS,
         this.spectral,
         resolvedScale,
         resolvedSpeed,
         attributes,
         onHitEffectIds,
         elementalCauseId,
         this.trailParticleId,
         this.trailIntervalS,
         this.trailScale,
         this.trailColor
      );
   }

   @Nullable
   public String getProjectileConfigId() {
      return this.projectileConfigId;
   }

   /**
    * Names the same three attributes that resolve reads. A consumer such as the keyword audit's
    * chain summary can then count them as attributes the chain binds.
    */
   @Override
   public void collectAbilityAttributes(@Nonnull Consumer<String> out) {
      AbilityAttributeBinding.collect(out, this.sizeAttribute);
      AbilityAttributeBinding.collect(out, this.scaleAttribute);
      AbilityAttributeBinding.collect(out, this.speedAttribute);
   }
}
