/*
 * Defines the entity effect asset: how long an effect lasts or whether it is infinite, what
 * reapplying it does, which stats it changes and how often. CODEC decodes each key with
 * inheritance from the parent, and getAssetStore caches the store on its first call.
 * getEntityStats turns the stat ids into indexes in the loaded EntityStatType map. appliedDuration
 * chooses between a caller's duration and the asset's own, and exportValues writes the effect's
 * numbers into a description sink.
 */
package com.hypixel.hytale.server.core.asset.type.entityeffect.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetKeyValidator;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.codec.codecs.map.Object2FloatMapCodec;
import com.hypixel.hytale.codec.validation.ValidatorCache;
import com.hypixel.hytale.protocol.AbilityDescriptionScaling;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.DescriptionSink;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;

import it.unimi.dsi.fastutil.ints.Int2FloatMap;
import it.unimi.dsi.fastutil.ints.Int2FloatOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2FloatMap;
import it.unimi.dsi.fastutil.objects.Object2FloatOpenHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An effect asset that can be applied to an entity for a duration, or without end.
 */
public class EntityEffect implements JsonAssetWithMap<String, IndexedLookupTableAssetMap<String, EntityEffect>> {
   /**
    * Every key is inherited from the parent when omitted. StatModifiers inherits the parent's map
    * object itself, so the parent and the child share one map.
    */
   public static final AssetBuilderCodec<String, EntityEffect> CODEC = AssetBuilderCodec.builder(
         EntityEffect.class,
         EntityEffect::new,
         Codec.STRING,
         (effect, id) -> effect.id = id,
         effect -> effect.id,
         (effect, data) -> effect.data = data,
         effect -> effect.data
      )
      .appendInherited(new KeyedCodec<>("Duration", Codec.FLOAT), (effect, d) -> effect.duration = d, effect -> effect.duration, (effect, parent) -> effect.duration = parent.duration)
      .add()
      .appendInherited(new KeyedCodec<>("Infinite", Codec.BOOLEAN), (effect, b) -> effect.infinite = b, effect -> effect.infinite, (effect, parent) -> effect.infinite = parent.infinite)
      .add()
      .appendInherited(
         new KeyedCodec<>("OverlapBehavior", new EnumCodec<>(OverlapBehavior.class)),
         (effect, b) -> effect.overlapBehavior = b,
         effect -> effect.overlapBehavior,
         (effect, parent) -> effect.overlapBehavior = parent.overlapBehavior
      )
      .add()
      .appendInherited(
         new KeyedCodec<>("StatModifiers", new Object2FloatMapCodec<>(Codec.STRING, Object2FloatOpenHashMap::new, false)),
         (effect, m) -> effect.statModifiers = m,
         effect -> effect.statModifiers,
         (effect, parent) -> effect.statModifiers = parent.statModifiers
      )
      .documentation("The amount the effect changes each entity stat by, keyed by stat id.")
      .add()
      .appendInherited(
         new KeyedCodec<>("DamageCalculatorCooldown", Codec.FLOAT),
         (effect, f) -> effect.damageCalculatorCooldown = f,
         effect -> effect.damageCalculatorCooldown,
         (effect, parent) -> effect.damageCalculatorCooldown = parent.damageCalculatorCooldown
      )
      .documentation("Seconds between two applications of the stat changes; 0 applies them once.")
      .add()
      .build();
   /**
    * getAssetStore is passed as a method reference rather than called, so initializing this field
    * does not look up the store.
    */
   public static final ValidatorCache<String> VALIDATOR_CACHE = new ValidatorCache<>(new AssetKeyValidator<>(EntityEffect::getAssetStore));
   private static AssetStore<String, EntityEffect, IndexedLookupTableAssetMap<String, EntityEffect>> ASSET_STORE;
   protected String id;
   protected AssetExtraInfo.Data data;
   /**
    * When no key is set, the duration is 0, the effect is not infinite, overlap is IGNORE, there
    * are no stat changes and the cooldown is 0.
    */
   protected float duration;
   protected boolean infinite;
   @Nonnull
   protected OverlapBehavior overlapBehavior = OverlapBehavior.IGNORE;
   @Nullable
   protected Object2FloatMap<String> statModifiers;
   protected float damageCalculatorCooldown;

   protected EntityEffect() {
   }

   @Nonnull
   @SuppressWarnings("unchecked")
   public static AssetStore<String, EntityEffect, IndexedLookupTableAssetMap<String, EntityEffect>> getAssetStore() {
      if (ASSET_STORE == null) {
         ASSET_STORE = AssetRegistry.getAssetStore(EntityEffect.class);
      }

      return ASSET_STORE;
   }

   @Nonnull
   public static IndexedLookupTableAssetMap<String, EntityEffect> getAssetMap() {
      return getAssetStore().getAssetMap();
   }

   @Override
   public String getId() {
      return this.id;
   }

   public float getDuration() {
      return this.duration;
   }

   public boolean isInfinite() {
      return this.infinite;
   }

   @Nonnull
   public OverlapBehavior getOverlapBehavior() {
      return this.overlapBehavior;
   }

   /**
    * The stat changes keyed by the stat's index; stat ids with no loaded stat type are left out.
    * Null when the effect changes no stat.
    */
   @Nullable
   public Int2FloatMap getEntityStats() {
      // Returns null only when StatModifiers is absent; an empty StatModifiers map yields an empty
      // result instead.
      if (this.statModifiers == null) {
         return null;
      }

      // A new map is built on every call and the ids are resolved again each time, so changing the
      // result does not change the asset.
      Int2FloatMap stats = new Int2FloatOpenHashMap(this.statModifiers.size());

      for (Object2FloatMap.Entry<String> entry : this.statModifiers.object2FloatEntrySet()) {
         // For example, a modifier of -5 for a stat id found at index 3 becomes the entry 3 → -5.
         // An id whose index comes back as Integer.MIN_VALUE is dropped.
         int index = EntityStatType.getAssetMap().getIndex(entry.getKey());
         if (index != Integer.MIN_VALUE) {
            stats.put(index, entry.getFloatValue());
         }
      }

      return stats;
   }

   public float getDamageCalculatorCooldown() {
      return this.damageCalculatorCooldown;
   }

   /**
    * The duration a stack is applied for: the given one when positive, else the effect's own.
    */
   public float appliedDuration(float durationS) {
      // With an asset duration of 10, appliedDuration(4) returns 4, while 0 or -1 returns 10. The
      // infinite flag is not checked here.
      return durationS > 0.0F ? durationS : this.duration;
   }

   /**
    * Exports the description values of this effect applied for the given duration: "duration"
    * (unless infinite), "interval" between stat applications, and each stat change under its
    * stat's placeholder name. Duration and stat changes are multiplied by the given attributes.
    */
   public void exportValues(@Nonnull DescriptionSink sink, float durationS, @Nullable String durationAttribute, @Nullable String damageAttribute) {
      // The check uses the given duration, not the asset's, so a caller passing 0 exports no
      // duration. An infinite effect never exports one.
      if (!this.infinite && durationS > 0.0F) {
         sink.value("duration", durationS, durationAttribute, AbilityDescriptionScaling.Multiply);
      }

      if (this.damageCalculatorCooldown > 0.0F) {
         // The interval is passed with Replace scaling and no attribute, unlike the duration and
         // the stat changes, which use Multiply with a caller-supplied attribute.
         sink.value("interval", this.damageCalculatorCooldown, null, AbilityDescriptionScaling.Replace);
      }

      if (this.statModifiers != null) {
         for (Object2FloatMap.Entry<String> entry : this.statModifiers.object2FloatEntrySet()) {
            // Stats are exported in the hash map's iteration order, not in JSON order, and every
            // stat change uses damageAttribute, whatever the stat.
            sink.value(DescriptionSink.placeholderName(entry.getKey()), entry.getFloatValue(), damageAttribute, AbilityDescriptionScaling.Multiply);
         }
      }
   }
}
