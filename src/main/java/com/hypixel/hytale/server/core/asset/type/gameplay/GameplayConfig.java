/*
 * Defines the gameplay config asset, which groups world rules and plugin sections under the World
 * and Plugin keys, each inherited from the parent when omitted. getAssetStore caches the store on
 * its first call. Each instance starts with a fresh WorldConfig and an empty plugin section set.
 * The Plugin setter turns a null decode into an empty set, so getPluginConfig has an object to
 * return.
 */
package com.hypixel.hytale.server.core.asset.type.gameplay;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;

import javax.annotation.Nonnull;

/**
 * A named set of gameplay rules that a world selects by id in its config.
 */
public class GameplayConfig implements JsonAssetWithMap<String, DefaultAssetMap<String, GameplayConfig>> {
   /**
    * Inheriting copies the parent's objects themselves, so a child that omits World or Plugin
    * shares its parent's WorldConfig or plugin section set.
    */
   public static final AssetBuilderCodec<String, GameplayConfig> CODEC = AssetBuilderCodec.builder(
         GameplayConfig.class,
         GameplayConfig::new,
         Codec.STRING,
         (config, id) -> config.id = id,
         config -> config.id,
         (config, data) -> config.data = data,
         config -> config.data
      )
      .appendInherited(
         new KeyedCodec<>("World", WorldConfig.CODEC),
         (config, world) -> config.worldConfig = world,
         config -> config.worldConfig,
         (config, parent) -> config.worldConfig = parent.worldConfig
      )
      .add()
      .appendInherited(
         new KeyedCodec<>("Plugin", GameplayPluginConfig.CODEC),
         (config, plugin) -> config.pluginConfig = plugin != null ? plugin : new GameplayPluginConfig(),
         config -> config.pluginConfig,
         (config, parent) -> config.pluginConfig = parent.pluginConfig
      )
      .add()
      .build();
   /** The id a world uses when its config names none. */
   public static final String DEFAULT_ID = "Default";
   /** The rules in force when no gameplay config asset of the world's id is loaded. */
   @Nonnull
   public static final GameplayConfig DEFAULT = new GameplayConfig();
   /**
    * Stays null until the first getAssetStore call fills it.
    */
   private static AssetStore<String, GameplayConfig, DefaultAssetMap<String, GameplayConfig>> ASSET_STORE;
   protected String id;
   protected AssetExtraInfo.Data data;
   /**
    * Each instance gets its own objects, so DEFAULT and any config without these keys start with
    * default world rules and no plugin sections.
    */
   @Nonnull
   protected WorldConfig worldConfig = new WorldConfig();
   @Nonnull
   protected GameplayPluginConfig pluginConfig = new GameplayPluginConfig();

   protected GameplayConfig() {
   }

   @Nonnull
   @SuppressWarnings("unchecked")
   public static AssetStore<String, GameplayConfig, DefaultAssetMap<String, GameplayConfig>> getAssetStore() {
      // The first call fetches the store from AssetRegistry and stores it, so later calls skip the
      // registry.
      if (ASSET_STORE == null) {
         ASSET_STORE = AssetRegistry.getAssetStore(GameplayConfig.class);
      }

      return ASSET_STORE;
   }

   @Nonnull
   public static DefaultAssetMap<String, GameplayConfig> getAssetMap() {
      return getAssetStore().getAssetMap();
   }

   @Override
   public String getId() {
      return this.id;
   }

   @Nonnull
   public WorldConfig getWorldConfig() {
      return this.worldConfig;
   }

   @Nonnull
   public GameplayPluginConfig getPluginConfig() {
      return this.pluginConfig;
   }
}
