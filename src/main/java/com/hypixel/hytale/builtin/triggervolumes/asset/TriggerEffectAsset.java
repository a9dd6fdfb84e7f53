/*
 * Holds a JSON-backed trigger volume asset: conditions to check, effects to run when they pass,
 * rejection effects, rules, and an optional bundle of volume settings. CODEC fills the fields from
 * JSON, removing null entries from each array through the filter helpers, and leaves out most
 * values that equal their defaults when writing. The create overloads each pass down to the widest
 * one, which copies a VolumeSettings record into flat fields and sets includeVolumeSettings.
 * getVolumeSettings rebuilds a record from those same fields, so includeVolumeSettings decides
 * both what is encoded and what that method returns.
 */
package com.hypixel.hytale.builtin.triggervolumes.asset;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.builtin.triggervolumes.EntityTargetType;
import com.hypixel.hytale.builtin.triggervolumes.effect.TriggerCondition;
import com.hypixel.hytale.builtin.triggervolumes.effect.TriggerEffect;
import com.hypixel.hytale.builtin.triggervolumes.effect.TriggerRule;
import com.hypixel.hytale.builtin.triggervolumes.effect.TriggerVolumeCodecs;
import com.hypixel.hytale.builtin.triggervolumes.manager.ConditionTiming;
import com.hypixel.hytale.builtin.triggervolumes.manager.ProjectileSource;
import com.hypixel.hytale.builtin.triggervolumes.manager.RejectionDelayMode;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.protocol.packets.player.TriggerVolumeCooldownMode;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Data-driven trigger effect asset.
 */
public class TriggerEffectAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, TriggerEffectAsset>> {
   /**
    * Fallback returned by getTargetTypes when no target types are stored; Set.of makes it
    * unmodifiable, so callers may receive an immutable set.
    */
   @Nonnull
   private static final Set<EntityTargetType> DEFAULT_TARGET_TYPES = Set.of(EntityTargetType.PLAYER);
   /**
    * Each append pairs a JSON key with a setter and a getter, and the getters return null for
    * values at their defaults. Conditions, RejectionEffects and Rules are written only when
    * non-empty, ConditionTiming only when not AFTER_VOLUME_DELAY, and IncludeVolumeSettings only
    * when true. Every key from VolumeTags through CancelDelayedOnExit is written only while
    * includeVolumeSettings is true; VolumeTags also needs a non-empty map, and
    * RotateEffectsOnPaste is written only as false. The setters do not check
    * includeVolumeSettings, so those keys are read even when it is absent.
    */
   @Nonnull
   public static final AssetBuilderCodec<String, TriggerEffectAsset> CODEC = AssetBuilderCodec.builder(
         TriggerEffectAsset.class, TriggerEffectAsset::new, Codec.STRING, (o, id) -> o.id = id, o -> o.id, (o, data) -> o.data = data, o -> o.data
      )
      .append(
         new KeyedCodec<>("Conditions", TriggerVolumeCodecs.TOLERANT_CONDITIONS, false),
         (o, v) -> o.conditions = filterConditions(v),
         o -> o.conditions.length == 0 ? null : o.conditions
      )
      .add()
      .<TriggerEffect[]>append(
         new KeyedCodec<>("Effects", TriggerVolumeCodecs.TOLERANT_EFFECTS),
         (o, i) -> o.effects = filterEffects(i),
         o -> o.effects
      )
      .add()
      .<TriggerEffect[]>append(
         new KeyedCodec<>("RejectionEffects", TriggerVolumeCodecs.TOLERANT_EFFECTS, false),
         (o, i) -> o.rejectionEffects = filterEffects(i),
         o -> o.rejectionEffects.length == 0 ? null : o.rejectionEffects
      )
      .add()
      .<TriggerRule[]>append(
         new KeyedCodec<>("Rules", TriggerVolumeCodecs.TOLERANT_RULES, false),
         (o, i) -> o.rules = filterRules(i),
         o -> o.rules.length == 0 ? null : o.rules
      )
      .add()
      .append(
         new KeyedCodec<>("ConditionTiming", new EnumCodec<>(ConditionTiming.class, EnumCodec.EnumStyle.LEGACY), false),
         (o, v) -> o.conditionTiming = v,
         o -> o.conditionTiming != ConditionTiming.AFTER_VOLUME_DELAY ? o.conditionTiming : null
      )
      .add()
      .<Set>append(
         new KeyedCodec<>("TargetTypes", TriggerVolumeCodecs.TARGET_TYPES, false),
         (o, v) -> o.targetTypes = v,
         o -> o.targetTypes
      )
      .add()
      .<Boolean>append(
         new KeyedCodec<>("IncludeVolumeSettings", Codec.BOOLEAN, false),
         (o, v) -> o.includeVolumeSettings = v,
         o -> o.includeVolumeSettings ? Boolean.TRUE : null
      )
      .add()
      .<Map>append(
         new KeyedCodec<>("VolumeTags", TriggerVolumeCodecs.TAGS, false),
         (o, v) -> o.tags = v,
         o -> o.includeVolumeSettings && !o.tags.isEmpty() ? o.tags : null
      )
      .add()
      .<RejectionDelayMode>append(
         new KeyedCodec<>("RejectionDelayMode", new EnumCodec<>(RejectionDelayMode.class), false),
         (o, v) -> o.rejectionDelayMode = v,
         o -> o.includeVolumeSettings ? o.rejectionDelayMode : null
      )
      .add()
      .<Float>append(
         new KeyedCodec<>("Cooldown", Codec.FLOAT, false),
         (o, v) -> o.cooldown = v,
         o -> o.includeVolumeSettings ? o.cooldown : null
      )
      .add()
      .<TriggerVolumeCooldownMode>append(
         new KeyedCodec<>("CooldownMode", new EnumCodec<>(TriggerVolumeCooldownMode.class), false),
         (o, v) -> o.cooldownMode = v,
         o -> o.includeVolumeSettings ? o.cooldownMode : null
      )
      .add()
      .<Float>append(
         new KeyedCodec<>("ActivationDelay", Codec.FLOAT, false),
         (o, v) -> o.activationDelay = v,
         o -> o.includeVolumeSettings ? o.activationDelay : null
      )
      .add()
      .<ProjectileSource>append(
         new KeyedCodec<>("ProjectileSource", new EnumCodec<>(ProjectileSource.class), false),
         (o, v) -> o.projectileSource = v,
         o -> o.includeVolumeSettings ? o.projectileSource : null
      )
      .add()
      .<Boolean>append(
         new KeyedCodec<>("KeepLoaded", Codec.BOOLEAN, false),
         (o, v) -> o.keepLoaded = v,
         o -> o.includeVolumeSettings ? o.keepLoaded : null
      )
      .add()
      .<Boolean>append(
         new KeyedCodec<>("RotateEffectsOnPaste", Codec.BOOLEAN, false),
         (o, v) -> o.rotateEffectsOnPaste = v,
         o -> o.includeVolumeSettings && !o.rotateEffectsOnPaste ? Boolean.FALSE : null
      )
      .add()
      .<Boolean>append(
         new KeyedCodec<>("CancelDelayedOnExit", Codec.BOOLEAN, false),
         (o, v) -> o.cancelDelayedEffectsOnExit = v,
         o -> o.includeVolumeSettings ? o.cancelDelayedEffectsOnExit : null
      )
      .add()
      .build();
   private String id;
   /**
    * Set by the codec's data setter; the create factories leave it null.
    */
   private AssetExtraInfo.Data data;
   /**
    * The arrays start empty rather than null, so the encoders' length checks and the getters work
    * on an asset whose JSON lacked these keys.
    */
   private TriggerCondition[] conditions = new TriggerCondition[0];
   private TriggerEffect[] effects = new TriggerEffect[0];
   private TriggerEffect[] rejectionEffects = new TriggerEffect[0];
   private TriggerRule[] rules = new TriggerRule[0];
   @Nonnull
   private ConditionTiming conditionTiming = ConditionTiming.AFTER_VOLUME_DELAY;
   /**
    * Null means "use the default": getTargetTypes substitutes PLAYER, and create stores null for
    * an empty set.
    */
   @Nullable
   private Set<EntityTargetType> targetTypes;
   /**
    * Gates both the encoding of the volume-setting keys and whether getVolumeSettings returns a
    * record.
    */
   private boolean includeVolumeSettings;
   @Nonnull
   private Map<String, String> tags = Collections.emptyMap();
   @Nonnull
   private RejectionDelayMode rejectionDelayMode = RejectionDelayMode.USE_VOLUME_DELAY;
   private float cooldown;
   @Nonnull
   private TriggerVolumeCooldownMode cooldownMode = TriggerVolumeCooldownMode.PerEntity;
   private float activationDelay;
   @Nonnull
   private ProjectileSource projectileSource = ProjectileSource.SHOOTER;
   private boolean keepLoaded;
   /**
    * Defaults to true, and the encoder writes it only as false, so a missing key reads back as
    * true.
    */
   private boolean rotateEffectsOnPaste = true;
   private boolean cancelDelayedEffectsOnExit;

   @Nonnull
   public static TriggerEffectAsset create(@Nonnull String id, @Nonnull TriggerEffect[] effects) {
      // Simplest form: no conditions, no rejection effects, AFTER_VOLUME_DELAY timing, and
      // (through the next overload) no rules and no volume settings.
      return create(id, new TriggerCondition[0], effects, new TriggerEffect[0], ConditionTiming.AFTER_VOLUME_DELAY);
   }

   @Nonnull
   public static TriggerEffectAsset create(
      @Nonnull String id,
      @Nonnull TriggerCondition[] conditions,
      @Nonnull TriggerEffect[] effects,
      @Nonnull TriggerEffect[] rejectionEffects,
      @Nonnull ConditionTiming conditionTiming
   ) {
      // A null volumeSettings keeps includeVolumeSettings false and leaves every volume field at
      // its initializer value.
      return create(id, conditions, effects, rejectionEffects, new TriggerRule[0], conditionTiming, null);
   }

   @Nonnull
   public static TriggerEffectAsset create(
      @Nonnull String id,
      @Nonnull TriggerCondition[] conditions,
      @Nonnull TriggerEffect[] effects,
      @Nonnull TriggerEffect[] rejectionEffects,
      @Nonnull TriggerRule[] rules,
      @Nonnull ConditionTiming conditionTiming,
      @Nullable TriggerEffectAsset.VolumeSettings volumeSettings
   ) {
      TriggerEffectAsset asset = new TriggerEffectAsset();
      asset.id = id;
      // Unlike the decoding path, the arrays are stored as given, without removing null entries.
      asset.conditions = conditions;
      asset.effects = effects;
      asset.rejectionEffects = rejectionEffects;
      asset.rules = rules;
      asset.conditionTiming = conditionTiming;
      // The record's values replace the field defaults only when a record is supplied, and
      // supplying one is what turns includeVolumeSettings on.
      if (volumeSettings != null) {
         asset.includeVolumeSettings = true;
         // EnumSet.copyOf throws on an empty collection that is not itself an EnumSet, so an empty
         // set is stored as null instead; getTargetTypes then reports {PLAYER}.
         asset.targetTypes = volumeSettings.targetTypes().isEmpty() ? null : EnumSet.copyOf(volumeSettings.targetTypes());
         // The map is kept by reference, not copied.
         asset.tags = volumeSettings.tags();
         asset.rejectionDelayMode = volumeSettings.rejectionDelayMode();
         asset.cooldown = volumeSettings.cooldown();
         asset.cooldownMode = volumeSettings.cooldownMode();
         asset.activationDelay = volumeSettings.activationDelay();
         asset.projectileSource = volumeSettings.projectileSource();
         asset.keepLoaded = volumeSettings.keepLoaded();
         asset.rotateEffectsOnPaste = volumeSettings.rotateEffectsOnPaste();
         // The record component cancelDelayedOnExit feeds this field, which the codec maps to the
         // key CancelDelayedOnExit.
         asset.cancelDelayedEffectsOnExit = volumeSettings.cancelDelayedOnExit();
      }

      return asset;
   }

   @Override
   @Nonnull
   public String getId() {
      return this.id;
   }

   public void setId(@Nonnull String id) {
      this.id = id;
   }

   @Nonnull
   public TriggerEffect[] getEffects() {
      return this.effects;
   }

   @Nonnull
   public TriggerCondition[] getConditions() {
      return this.conditions;
   }

   @Nonnull
   public TriggerEffect[] getRejectionEffects() {
      return this.rejectionEffects;
   }

   @Nonnull
   public TriggerRule[] getRules() {
      return this.rules;
   }

   @Nonnull
   public ConditionTiming getConditionTiming() {
      return this.conditionTiming;
   }

   @Nonnull
   public Set<EntityTargetType> getTargetTypes() {
      // For example, targetTypes null or {} yields {PLAYER}, while any non-empty stored set is
      // returned as is.
      return this.targetTypes != null && !this.targetTypes.isEmpty() ? this.targetTypes : DEFAULT_TARGET_TYPES;
   }

   public boolean isIncludeVolumeSettings() {
      return this.includeVolumeSettings;
   }

   @Nullable
   public TriggerEffectAsset.VolumeSettings getVolumeSettings() {
      // Target types go through getTargetTypes, so the record never carries an empty set: creating
      // with an empty set stores null, and reading back yields {PLAYER}.
      return !this.includeVolumeSettings
         ? null
         : new TriggerEffectAsset.VolumeSettings(
            this.getTargetTypes(),
            this.tags,
            this.rejectionDelayMode,
            this.cooldown,
            this.cooldownMode,
            this.activationDelay,
            this.projectileSource,
            this.keepLoaded,
            this.rotateEffectsOnPaste,
            this.cancelDelayedEffectsOnExit
         );
   }

   @Nonnull
   private static TriggerCondition[] filterConditions(@Nonnull TriggerCondition[] conditions) {
      // Builds a new array without null entries, keeping order; for example [a, null, b] becomes
      // [a, b]. The effects and rules helpers below do the same for their types.
      return Arrays.stream(conditions).filter(Objects::nonNull).toArray(TriggerCondition[]::new);
   }

   @Nonnull
   private static TriggerEffect[] filterEffects(@Nonnull TriggerEffect[] effects) {
      return Arrays.stream(effects).filter(Objects::nonNull).toArray(TriggerEffect[]::new);
   }

   @Nonnull
   private static TriggerRule[] filterRules(@Nonnull TriggerRule[] rules) {
      return Arrays.stream(rules).filter(Objects::nonNull).toArray(TriggerRule[]::new);
   }

   /**
    * Carries the volume settings into the widest create overload and back out of
    * getVolumeSettings, with one component per volume field.
    */
   public static record VolumeSettings(
      @Nonnull Set<EntityTargetType> targetTypes,
      @Nonnull Map<String, String> tags,
      @Nonnull RejectionDelayMode rejectionDelayMode,
      float cooldown,
      @Nonnull TriggerVolumeCooldownMode cooldownMode,
      float activationDelay,
      @Nonnull ProjectileSource projectileSource,
      boolean keepLoaded,
      boolean rotateEffectsOnPaste,
      boolean cancelDelayedOnExit
   ) {
   }
}
