/*
 * Base type of every chain step. CODEC picks the concrete kind from asset data and fills in id and
 * data, and the asset store indexes the loaded steps by id. A running chain calls tick on a step
 * with a CooldownHandler that the step may start cooldowns in. Subclasses decide when a step ends
 * by writing the context's state, and may override getWaitForDataFrom to hold the chain until data
 * arrives.
 */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetKeyValidator;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetCodecMapCodec;
import com.hypixel.hytale.assetstore.codec.ContainedAssetCodec;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.validation.ValidatorCache;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.protocol.WaitForDataFrom;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;

import javax.annotation.Nonnull;

/**
 * One step of an interaction chain, an asset whose kind is chosen by {@code "Type"}. Plugins add
 * kinds through their codec registry for {@link #CODEC}.
 */
public abstract class Interaction implements JsonAssetWithMap<String, IndexedLookupTableAssetMap<String, Interaction>> {
   /**
    * The four lambdas let the asset codec set and read the id and the extra asset info that every
    * kind shares, so subclass codecs need not declare them.
    */
   public static final AssetCodecMapCodec<String, Interaction> CODEC = new AssetCodecMapCodec<>(
      Codec.STRING, (interaction, id) -> interaction.id = id, interaction -> interaction.id, (interaction, data) -> interaction.data = data, interaction -> interaction.data
   );
   /**
    * Declares no keys; concrete kinds use it as their parent codec.
    */
   public static final BuilderCodec<Interaction> ABSTRACT_CODEC = BuilderCodec.abstractBuilder(Interaction.class).build();
   /**
    * An interaction named by id or written inline.
    */
   public static final Codec<String> CHILD_ASSET_CODEC = new ContainedAssetCodec<>(Interaction.class, CODEC);
   /**
    * Builds validators that check a string is the key of a loaded Interaction asset. Other assets
    * use it to check the ids they name.
    */
   public static final ValidatorCache<String> VALIDATOR_CACHE = new ValidatorCache<>(new AssetKeyValidator<>(Interaction::getAssetStore));
   /**
    * Cached after the first lookup; the registry is asked again only while the field is still
    * null.
    */
   private static AssetStore<String, Interaction, IndexedLookupTableAssetMap<String, Interaction>> ASSET_STORE;
   /**
    * Set by CODEC from the asset's key. Subclasses use it, for example as the cooldown id.
    */
   protected String id;
   protected AssetExtraInfo.Data data;

   @Nonnull
   @SuppressWarnings("unchecked")
   public static AssetStore<String, Interaction, IndexedLookupTableAssetMap<String, Interaction>> getAssetStore() {
      if (ASSET_STORE == null) {
         ASSET_STORE = AssetRegistry.getAssetStore(Interaction.class);
      }

      return ASSET_STORE;
   }

   @Nonnull
   public static IndexedLookupTableAssetMap<String, Interaction> getAssetMap() {
      return getAssetStore().getAssetMap();
   }

   @Override
   public String getId() {
      return this.id;
   }

   /**
    * Which side's data the interaction waits for before it goes on; none by default.
    */
   @Nonnull
   public WaitForDataFrom getWaitForDataFrom() {
      // Kinds that need data from one side before going on override this.
      return WaitForDataFrom.None;
   }

   /**
    * Runs the interaction for one tick of its chain. It stays in the context's state as
    * NotFinished to run again next tick, or sets Finished to let the chain go on, or Failed to end
    * it.
    */
   public abstract void tick(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler);
}
