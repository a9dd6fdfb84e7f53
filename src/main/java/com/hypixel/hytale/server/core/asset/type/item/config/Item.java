/*
 * Defines the item asset, which CODEC decodes into a default asset map fetched once from
 * AssetRegistry. The interaction mappings, the variables, the weapon and ability parts and the
 * interaction config are each inherited whole from a parent asset when the child omits them.
 * getUnknownFor builds a placeholder for ids with no loaded asset, and the translation methods
 * derive their message keys from the id. ItemAbility and ItemWeapon are the nested parts this
 * codec decodes.
 */
package com.hypixel.hytale.server.core.asset.type.item.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetKeyValidator;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.codecs.map.EnumMapCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.hypixel.hytale.codec.validation.ValidatorCache;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.InteractionConfiguration;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An item asset: what an item stack holds, by its id.
 */
public class Item implements JsonAssetWithMap<String, DefaultAssetMap<String, Item>> {
   /**
    * Each appendInherited entry copies the parent's reference, so a child that omits a key shares
    * the parent's map or part object rather than a copy of it.
    */
   public static final AssetBuilderCodec<String, Item> CODEC = AssetBuilderCodec.builder(
         Item.class, Item::new, Codec.STRING, (item, id) -> item.id = id, item -> item.id, (item, data) -> item.data = data, item -> item.data
      )
      .appendInherited(
         new KeyedCodec<>("Interactions", new EnumMapCodec<>(InteractionType.class, RootInteraction.CHILD_ASSET_CODEC)),
         (item, interactions) -> item.interactions = interactions,
         item -> item.interactions,
         (item, parent) -> item.interactions = parent.interactions
      )
      .addValidatorLate(() -> RootInteraction.VALIDATOR_CACHE.getMapValueValidator().late())
      .documentation("The root interaction the item starts for each interaction type.")
      .add()
      .appendInherited(
         new KeyedCodec<>("InteractionVars", new MapCodec<>(Codec.STRING, HashMap::new)),
         (item, vars) -> item.interactionVars = vars,
         item -> item.interactionVars,
         (item, parent) -> item.interactionVars = parent.interactionVars
      )
      .documentation("Interaction ids by variable name, which the item's interaction chains are resolved with.")
      .add()
      .appendInherited(new KeyedCodec<>("Weapon", ItemWeapon.CODEC), (item, weapon) -> item.weapon = weapon, item -> item.weapon, (item, parent) -> item.weapon = parent.weapon)
      .documentation("Present on weapons.")
      .add()
      .appendInherited(new KeyedCodec<>("Ability", ItemAbility.CODEC), (item, ability) -> item.ability = ability, item -> item.ability, (item, parent) -> item.ability = parent.ability)
      .documentation("The ability the item carries, by its Type (Core or Support).")
      .add()
      .appendInherited(
         new KeyedCodec<>("InteractionConfig", InteractionConfiguration.CODEC),
         (item, config) -> item.interactionConfig = config,
         item -> item.interactionConfig,
         (item, parent) -> item.interactionConfig = parent.interactionConfig
      )
      .documentation("How far the item's interactions reach.")
      .add()
      .build();
   /**
    * Receives getAssetStore as a method reference rather than the store, so creating the cache
    * fetches nothing at class initialization.
    */
   public static final ValidatorCache<String> VALIDATOR_CACHE = new ValidatorCache<>(new AssetKeyValidator<>(Item::getAssetStore));
   private static AssetStore<String, Item, DefaultAssetMap<String, Item>> ASSET_STORE;
   protected String id;
   protected AssetExtraInfo.Data data;
   /** Set only on the placeholder for an id with no loaded item. */
   protected boolean unknown;
   /**
    * An empty immutable map by default, so an item without an Interactions key still returns a
    * non-null map that callers cannot add to.
    */
   @Nonnull
   protected Map<InteractionType, String> interactions = Map.of();
   @Nonnull
   protected Map<String, String> interactionVars = Map.of();
   /**
    * Null when the item is no weapon.
    */
   @Nullable
   protected ItemWeapon weapon;
   /**
    * Null when the item carries no ability; otherwise a CoreItemAbility or a SupportItemAbility,
    * chosen by the ability's Type.
    */
   @Nullable
   protected ItemAbility ability;
   /**
    * Defaults to InteractionConfiguration.DEFAULT, so the getter never returns null, even for
    * placeholders.
    */
   @Nonnull
   protected InteractionConfiguration interactionConfig = InteractionConfiguration.DEFAULT;

   protected Item() {
   }

   @Nonnull
   @SuppressWarnings("unchecked")
   public static AssetStore<String, Item, DefaultAssetMap<String, Item>> getAssetStore() {
      // The store is fetched on the first call and reused on every call after it.
      if (ASSET_STORE == null) {
         ASSET_STORE = AssetRegistry.getAssetStore(Item.class);
      }

      return ASSET_STORE;
   }

   @Nonnull
   public static DefaultAssetMap<String, Item> getAssetMap() {
      // Goes through getAssetStore, so the first call made here also fills the cached store.
      return getAssetStore().getAssetMap();
   }

   /** A placeholder for an id with no loaded item; it carries nothing but its id. */
   @Nonnull
   public static Item getUnknownFor(@Nonnull String id) {
      // Only id and unknown are set. Every other field keeps its default: empty interaction maps,
      // no weapon or ability, the default interaction config and no data.
      Item item = new Item();
      item.id = id;
      item.unknown = true;
      return item;
   }

   @Override
   public String getId() {
      return this.id;
   }

   /**
    * Null on placeholders from getUnknownFor, which never set data.
    */
   @Nullable
   public AssetExtraInfo.Data getData() {
      return this.data;
   }

   @Nonnull
   public Map<InteractionType, String> getInteractions() {
      return this.interactions;
   }

   @Nonnull
   public Map<String, String> getInteractionVars() {
      return this.interactionVars;
   }

   @Nullable
   public ItemWeapon getWeapon() {
      return this.weapon;
   }

   @Nullable
   public ItemAbility getAbility() {
      return this.ability;
   }

   /**
    * Drops the packet built from this item, so the next one sent carries its changed values. Items
    * keep no built packet yet, so there is nothing to drop.
    */
   public void invalidatePacketCache() {
   }

   /**
    * The item's name, translated from {@code server.items.<id>.name}.
    */
   @Nonnull
   public Message getTranslationMessage() {
      // For id Sword the key is server.items.Sword.name; the id goes in as is, with no escaping.
      return Message.translation("server.items." + this.id + ".name");
   }

   /**
    * The item's description, translated from {@code server.items.<id>.description}.
    */
   @Nonnull
   public Message getDescriptionTranslationMessage() {
      // Uses the same key scheme as the name, but ends in description.
      return Message.translation("server.items." + this.id + ".description");
   }

   @Nonnull
   public InteractionConfiguration getInteractionConfig() {
      return this.interactionConfig;
   }
}
