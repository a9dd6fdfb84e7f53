/*
 * Describes element assets that the asset store loads from JSON. The codec reads an id plus the
 * optional DamageCause, Effect and Color keys, and checks the first two against their asset
 * validators. The static accessors reach the store that holds every loaded element, keyed by id.
 */
package com.hypixel.hytale.builtin.abilities.element;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.codec.ProtocolCodecs;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An element a support rune can convert an ability to: the damage cause its hits deal, the effect
 * it leaves on the target, and the color its particles are tinted with.
 */
public class Element implements JsonAssetWithMap<String, IndexedLookupTableAssetMap<String, Element>> {
   /**
    * The leading arguments bind the asset's id and its extra info to the id and data fields; a key
    * absent from the JSON leaves its field null.
    */
   public static final AssetBuilderCodec<String, Element> CODEC = AssetBuilderCodec.builder(
         Element.class, Element::new, Codec.STRING, (e, id) -> e.id = id, e -> e.id, (e, data) -> e.data = data, e -> e.data
      )
      .append(new KeyedCodec<>("DamageCause", Codec.STRING), (e, cause) -> e.damageCauseId = cause, e -> e.damageCauseId)
      .documentation("The damage cause the element's hits deal.")
      .addValidator(DamageCause.VALIDATOR_CACHE.getValidator())
      .add()
      .append(new KeyedCodec<>("Effect", Codec.STRING), (e, effect) -> e.effectId = effect, e -> e.effectId)
      .documentation("Optional EntityEffect the element leaves on the entity it hits.")
      .addValidator(EntityEffect.VALIDATOR_CACHE.getValidator())
      .add()
      .append(new KeyedCodec<>("Color", ProtocolCodecs.COLOR), (e, color) -> e.color = color, e -> e.color)
      .documentation("The tint of the element's particles, as \"#RRGGBB\".")
      .add()
      .build();
   /**
    * Looked up from the registry on the first getAssetStore call and reused after that.
    */
   private static AssetStore<String, Element, IndexedLookupTableAssetMap<String, Element>> ASSET_STORE;
   protected String id;
   protected AssetExtraInfo.Data data;
   @Nullable
   protected String damageCauseId;
   @Nullable
   protected String effectId;
   @Nullable
   protected Color color;

   /**
    * An element with nothing but its id, which stands in for a removed one.
    */
   public Element(@Nonnull String id) {
      // Only the id is set; damage cause, effect and color stay null.
      this.id = id;
   }

   /**
    * Used as the codec's supplier, which then sets each field from the asset.
    */
   protected Element() {
   }

   @Nonnull
   @SuppressWarnings("unchecked")
   public static AssetStore<String, Element, IndexedLookupTableAssetMap<String, Element>> getAssetStore() {
      // The first call fills the cache; later calls return the same store without asking the
      // registry again.
      if (ASSET_STORE == null) {
         ASSET_STORE = AssetRegistry.getAssetStore(Element.class);
      }

      return ASSET_STORE;
   }

   @Nonnull
   public static IndexedLookupTableAssetMap<String, Element> getAssetMap() {
      // Goes through getAssetStore, so it also fills the cache on first use.
      return getAssetStore().getAssetMap();
   }

   @Override
   public String getId() {
      return this.id;
   }
}
