/*
 * Defines the projectile asset type: fields decoded from JSON by CODEC, an id with extra asset
 * data, and lookup of loaded configs through the asset store. Every field is appended as
 * inherited, so a config with a parent takes the parent's value for any key it leaves out. The
 * values of the interaction map are root interaction asset keys, checked in the late pass through
 * the root interaction validator cache. VALIDATOR_CACHE lets other assets check their keys against
 * this type in turn.
 */
package com.hypixel.hytale.server.core.modules.projectile.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetKeyValidator;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.codecs.map.EnumMapCodec;
import com.hypixel.hytale.codec.validation.ValidatorCache;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;

import java.util.Map;

import javax.annotation.Nonnull;

/**
 * A projectile asset: the radius it hits entities within, whether it follows the ground, the speed
 * it is launched at, and the root interaction it runs for each interaction type (for example on
 * hitting an entity).
 */
public class ProjectileConfig implements JsonAssetWithMap<String, IndexedLookupTableAssetMap<String, ProjectileConfig>> {
   /**
    * The builder's first lambdas set and read the asset id and the AssetExtraInfo data. Each
    * appendInherited entry then gives a JSON key, its codec, a setter, a getter and the copy taken
    * from a parent.
    */
   public static final AssetBuilderCodec<String, ProjectileConfig> CODEC = AssetBuilderCodec.builder(
         ProjectileConfig.class, ProjectileConfig::new, Codec.STRING, (c, id) -> c.id = id, c -> c.id, (c, data) -> c.data = data, c -> c.data
      )
      .appendInherited(new KeyedCodec<>("Radius", Codec.DOUBLE), (c, r) -> c.radius = r, c -> c.radius, (c, parent) -> c.radius = parent.radius)
      .documentation("Radius of the sphere the projectile hits entities with, at scale 1.")
      .add()
      .appendInherited(
         new KeyedCodec<>("FollowGround", Codec.BOOLEAN), (c, b) -> c.followGround = b, c -> c.followGround, (c, parent) -> c.followGround = parent.followGround
      )
      .documentation("Whether the projectile follows the ground it is launched over.")
      .add()
      .appendInherited(
         new KeyedCodec<>("LaunchForce", Codec.DOUBLE), (c, f) -> c.launchForce = f, c -> c.launchForce, (c, parent) -> c.launchForce = parent.launchForce
      )
      .documentation("Speed in blocks per second the projectile flies at, before the launch's speed multiplies it.")
      .add()
      .appendInherited(
         new KeyedCodec<>("Interactions", new EnumMapCodec<>(InteractionType.class, RootInteraction.CHILD_ASSET_CODEC)),
         (c, interactions) -> c.interactions = interactions,
         c -> c.interactions,
         (c, parent) -> c.interactions = parent.interactions
      )
      .addValidatorLate(() -> RootInteraction.VALIDATOR_CACHE.getMapValueValidator().late())
      .documentation("The root interaction the projectile runs for each interaction type.")
      .add()
      .build();
   /**
    * Validates a string against the keys in this type's asset store, which it fetches through
    * getAssetStore when it runs.
    */
   public static final ValidatorCache<String> VALIDATOR_CACHE = new ValidatorCache<>(new AssetKeyValidator<>(ProjectileConfig::getAssetStore));
   /**
    * Filled from the AssetRegistry on the first call of getAssetStore, then reused.
    */
   private static AssetStore<String, ProjectileConfig, IndexedLookupTableAssetMap<String, ProjectileConfig>> ASSET_STORE;
   protected String id;
   protected AssetExtraInfo.Data data;
   /**
    * Default used when neither the JSON nor a parent gives a radius.
    */
   protected double radius = 0.25;
   protected boolean followGround;
   /**
    * Defaults to 0.0 when neither the JSON nor a parent sets LaunchForce.
    */
   protected double launchForce;
   @Nonnull
   protected Map<InteractionType, String> interactions = Map.of();

   /**
    * Protected, so configs come from the codec's factory, from subclasses or from this package,
    * and their fields are filled by decoding.
    */
   protected ProjectileConfig() {
   }

   @Nonnull
   @SuppressWarnings("unchecked")
   public static AssetStore<String, ProjectileConfig, IndexedLookupTableAssetMap<String, ProjectileConfig>> getAssetStore() {
      if (ASSET_STORE == null) {
         ASSET_STORE = AssetRegistry.getAssetStore(ProjectileConfig.class);
      }

      return ASSET_STORE;
   }

   @Nonnull
   public static IndexedLookupTableAssetMap<String, ProjectileConfig> getAssetMap() {
      return getAssetStore().getAssetMap();
   }

   @Override
   public String getId() {
      return this.id;
   }

   public double getRadius() {
      return this.radius;
   }

   public boolean isFollowGround() {
      return this.followGround;
   }

   public double getLaunchForce() {
      return this.launchForce;
   }

   @Nonnull
   public Map<InteractionType, String> getInteractions() {
      return this.interactions;
   }
}
