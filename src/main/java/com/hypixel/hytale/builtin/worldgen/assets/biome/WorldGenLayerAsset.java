/*
 * Declares world-generation layer assets that load through an asset store and decode to a "Static"
 * or "Dynamic" subtype chosen by a type key. ABSTRACT_CODEC reads the shared settings: the
 * direct-entry flag, noise mask, environment and biome memberships. Both subtype codecs extend it,
 * and each key can be inherited from a parent asset. A subtype's build validates its entries and
 * derives each entry's seed through entrySeed. It then builds the entries, the noise-mask
 * condition and the environment index into a LayerContainer layer. Any InvalidValueException
 * raised along the way is rethrown tagged with this asset's id.
 */
package com.hypixel.hytale.builtin.worldgen.assets.biome;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetCodecMapCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.builtin.worldgen.assets.WorldGenAssetDiagnostics;
import com.hypixel.hytale.builtin.worldgen.assets.noise.NoiseAsset;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.NoiseConditionValue;
import com.hypixel.hytale.builtin.worldgen.container.LayerContainer;
import com.hypixel.hytale.builtin.worldgen.util.ConstantNoiseProperty;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.procedurallib.condition.ICoordinateCondition;
import com.hypixel.hytale.procedurallib.json.SeedResource;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.procedurallib.property.NoiseProperty;
import com.hypixel.hytale.procedurallib.supplier.DoubleRange;
import com.hypixel.hytale.procedurallib.supplier.DoubleRangeNoiseSupplier;
import com.hypixel.hytale.procedurallib.supplier.IDoubleRange;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class WorldGenLayerAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, WorldGenLayerAsset>> {
   /**
    * Array codec for the "Biomes" key, decoding each element with the membership codec.
    */
   private static final Codec<LayerBiomeMembership[]> BIOME_MEMBERSHIP_ARRAY_CODEC = new ArrayCodec<>(
      LayerBiomeMembership.CODEC, LayerBiomeMembership[]::new
   );
   /**
    * Type-dispatching codec for the asset store; its lambdas store each asset's string id and
    * extra data in the id and data fields.
    */
   public static final AssetCodecMapCodec<String, WorldGenLayerAsset> CODEC = new AssetCodecMapCodec<>(
      Codec.STRING, (asset, value) -> asset.id = value, asset -> asset.id, (asset, value) -> asset.data = value, asset -> asset.data
   );
   public static final DefaultAssetMap<String, WorldGenLayerAsset> ASSET_MAP = new DefaultAssetMap<>();
   /**
    * Base codec that both subtype codecs extend. Every key uses appendInherited, so a key an asset
    * leaves out takes the parent asset's value. An explicit value replaces the parent's; for
    * example, a "Biomes" array replaces the inherited memberships rather than merging with them.
    */
   public static final BuilderCodec<WorldGenLayerAsset> ABSTRACT_CODEC = BuilderCodec.abstractBuilder(WorldGenLayerAsset.class)
      .appendInherited(
         new KeyedCodec<>("DirectEntry", Codec.BOOLEAN),
         (asset, value) -> asset.directEntry = value,
         asset -> asset.directEntry,
         (asset, parent) -> asset.directEntry = parent.directEntry
      )
      .documentation("Whether this layer preserves the direct legacy seed path. When true, Entries must contain exactly one item.")
      .add()
      .<NoiseConditionValue>appendInherited(
         new KeyedCodec<>("NoiseMask", NoiseConditionValue.CODEC),
         (asset, value) -> asset.noiseMask = value,
         asset -> asset.noiseMask,
         (asset, parent) -> asset.noiseMask = parent.noiseMask
      )
      .documentation("The optional noise condition for this layer.")
      .add()
      .<String>appendInherited(
         new KeyedCodec<>("Environment", Codec.STRING),
         (asset, value) -> asset.environment = value,
         asset -> asset.environment,
         (asset, parent) -> asset.environment = parent.environment
      )
      .documentation("The optional environment key assigned by this layer.")
      .add()
      .<LayerBiomeMembership[]>appendInherited(
         new KeyedCodec<>("Biomes", BIOME_MEMBERSHIP_ARRAY_CODEC),
         (asset, value) -> asset.biomes = value,
         asset -> asset.biomes,
         (asset, parent) -> asset.biomes = parent.biomes
      )
      .documentation("The inherited biome placements. An explicit array replaces all inherited memberships. Repeated parents declare separate occurrences.")
      .add()
      .build();
   /**
    * Guard read and written only inside the synchronized registerCodecs, so the two subtypes are
    * registered at most once.
    */
   private static boolean codecsRegistered;
   @Nullable
   private String id;
   @Nullable
   private AssetExtraInfo.Data data;
   private boolean directEntry;
   @Nullable
   private NoiseConditionValue noiseMask;
   @Nullable
   private String environment;
   private LayerBiomeMembership[] biomes = new LayerBiomeMembership[0];

   /**
    * Adds the two subtypes to CODEC under the type keys "Static" and "Dynamic". A second call does
    * nothing, and synchronization keeps concurrent first calls from both registering.
    */
   public static synchronized void registerCodecs() {
      if (!codecsRegistered) {
         codecsRegistered = true;
         CODEC.register("Static", WorldGenLayerAsset.StaticLayerAsset.class, WorldGenLayerAsset.StaticLayerAsset.CODEC);
         CODEC.register("Dynamic", WorldGenLayerAsset.DynamicLayerAsset.class, WorldGenLayerAsset.DynamicLayerAsset.CODEC);
      }
   }

   @Nonnull
   public static AssetStore<String, WorldGenLayerAsset, DefaultAssetMap<String, WorldGenLayerAsset>> getAssetStore() {
      // The registry is looked up by class, and its result is cast to this asset's store type.
      return (AssetStore<String, WorldGenLayerAsset, DefaultAssetMap<String, WorldGenLayerAsset>>)AssetRegistry.<String, WorldGenLayerAsset>getAssetStore(
         WorldGenLayerAsset.class
      );
   }

   @Nonnull
   @Override
   public String getId() {
      // Keeps the @Nonnull contract when no id was decoded by returning an empty string; build
      // uses this id to tag errors.
      return this.id == null ? "" : this.id;
   }

   public WorldGenLayerAsset() {
   }

   @Nonnull
   public LayerBiomeMembership[] getBiomes() {
      // Returns the stored array itself, which is empty unless "Biomes" was set or inherited.
      return this.biomes;
   }

   @Nonnull
   SeedString<? extends SeedResource> entrySeed(@Nonnull SeedString<? extends SeedResource> seed, @Nonnull WorldGenBiomeAsset.IndexedValue entry) {
      return this.directEntry ? seed : seed.append("-" + entry.seedIndex());
   }

   /**
    * Checks seed indices first, then enforces the direct rule: with directEntry set, zero or two
    * entries throw an invalid "Direct" error carrying directMessage. The subtype build methods
    * catch that exception and add the asset id.
    */
   void validateEntries(@Nonnull WorldGenBiomeAsset.IndexedValue[] entries, @Nonnull String name, @Nonnull String directMessage) {
      WorldGenBiomeAsset.validateSeedIndices(entries, name);
      if (this.directEntry && entries.length != 1) {
         throw WorldGenAssetDiagnostics.invalid("Direct", directMessage);
      }
   }

   @Nonnull
   ICoordinateCondition mapCondition(@Nonnull SeedString<? extends SeedResource> seed, @Nonnull WorldGenBiomeAsset.BuildContext context) throws WorldGenCompositionException {
      return this.noiseMask == null
         ? NoiseConditionValue.buildDefault(seed)
         : this.noiseMask.build(seed, WorldGenBiomeAsset.prefabContext(context));
   }

   /**
    * Passes the environment key, which may be null when none was set, to the shared lookup and
    * returns its index.
    */
   int environmentIndex() {
      return WorldGenBiomeAsset.environmentIndex(this.environment);
   }

   /**
    * Layer whose entries are placed at a vertical offset from terrain height, drawn from an
    * optional range that an optional noise can modify.
    */
   public static final class DynamicLayerAsset extends WorldGenLayerAsset {
      private static final Codec<WorldGenBiomeAsset.DynamicLayerEntryValue[]> ENTRY_ARRAY_CODEC = new ArrayCodec<>(
         WorldGenBiomeAsset.DynamicLayerEntryValue.CODEC, WorldGenBiomeAsset.DynamicLayerEntryValue[]::new
      );
      public static final BuilderCodec<WorldGenLayerAsset.DynamicLayerAsset> CODEC = BuilderCodec.<WorldGenLayerAsset.DynamicLayerAsset>builder(
            WorldGenLayerAsset.DynamicLayerAsset.class, WorldGenLayerAsset.DynamicLayerAsset::new, ABSTRACT_CODEC
         )
         .appendInherited(
            new KeyedCodec<>("Entries", ENTRY_ARRAY_CODEC, true),
            (asset, value) -> asset.entries = value,
            asset -> asset.entries,
            (asset, parent) -> asset.entries = parent.entries
         )
         .documentation("The ordered dynamic-layer entries. The first active entry wins.")
         .add()
         .appendInherited(
            new KeyedCodec<>("Offset", BiomeValueCodecs.RANGE),
            (asset, value) -> asset.offset = value,
            asset -> asset.offset,
            (asset, parent) -> asset.offset = parent.offset
         )
         .documentation("The random vertical offset from terrain height, in blocks. The default is zero.")
         .add()
         .<String>appendInherited(
            new KeyedCodec<>("OffsetNoise", NoiseAsset.CHILD_ASSET_CODEC),
            (asset, value) -> asset.offsetNoise = value,
            asset -> asset.offsetNoise,
            (asset, parent) -> asset.offsetNoise = parent.offsetNoise
         )
         .documentation("The optional noise that modifies the vertical offset.")
         .add()
         .build();
      /**
       * Starts empty; with directEntry set, an empty array fails validation in build.
       */
      private WorldGenBiomeAsset.DynamicLayerEntryValue[] entries = new WorldGenBiomeAsset.DynamicLayerEntryValue[0];
      @Nullable
      private BiomeValueCodecs.RangeValue offset;
      @Nullable
      private String offsetNoise;

      public DynamicLayerAsset() {
      }

      @Nonnull
      LayerContainer.DynamicLayer build(@Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull WorldGenBiomeAsset.BuildContext context) throws WorldGenCompositionException {
         try {
            // ".DynamicLayer" keeps these seeds apart from a static layer's seeds built from the
            // same parent seed.
            SeedString<?> seed = parentSeed.append(".DynamicLayer");
            // Validation runs before any entry is built, so a bad index or entry count fails
            // early.
            this.validateEntries(this.entries, "Dynamic layer entry", "Direct dynamic layers must have one entry");
            LayerContainer.DynamicLayerEntry[] built = new LayerContainer.DynamicLayerEntry[this.entries.length];

            for (int i = 0; i < built.length; i++) {
               // Computed outside the lambda so the lambda captures a final per-iteration seed.
               SeedString<?> entrySeed = this.entrySeed(seed, this.entries[i]);
               // Wraps a failure with the path "Entries[i]", e.g. "Entries[1]" for the second
               // entry, so the error names the element that failed.
               built[i] = WorldGenAssetDiagnostics.at("Entries[" + i + "]", this.entries[i], value -> value.build(entrySeed, context));
            }

            // Default supplier: a zero range with constant zero noise, so without "Offset" entries
            // sit at terrain height.
            DoubleRangeNoiseSupplier builtOffset = new DoubleRangeNoiseSupplier(DoubleRange.ZERO, ConstantNoiseProperty.DEFAULT_ZERO);
            if (this.offset != null) {
               IDoubleRange offsetRange = this.offset.build(seed);
               // Constant zero noise is the fallback when only "Offset" is set.
               NoiseProperty offsetProperty = this.offsetNoise == null
                  ? ConstantNoiseProperty.DEFAULT_ZERO
                  : WorldGenBiomeAsset.buildNoise(this.offsetNoise, seed, context);
               builtOffset = new DoubleRangeNoiseSupplier(offsetRange, offsetProperty);
            }

            return new LayerContainer.DynamicLayer(built, this.mapCondition(seed, context), this.environmentIndex(), builtOffset);
         } catch (WorldGenAssetDiagnostics.InvalidValueException exception) {
            throw exception.forAsset("WorldGenLayerAsset", this.getId());
         }
      }
   }

   /**
    * Layer with only ordered entries; unlike the dynamic layer, it has no vertical offset.
    */
   public static final class StaticLayerAsset extends WorldGenLayerAsset {
      private static final Codec<WorldGenBiomeAsset.StaticLayerEntryValue[]> ENTRY_ARRAY_CODEC = new ArrayCodec<>(
         WorldGenBiomeAsset.StaticLayerEntryValue.CODEC, WorldGenBiomeAsset.StaticLayerEntryValue[]::new
      );
      public static final BuilderCodec<WorldGenLayerAsset.StaticLayerAsset> CODEC = BuilderCodec.<WorldGenLayerAsset.StaticLayerAsset>builder(
            WorldGenLayerAsset.StaticLayerAsset.class, WorldGenLayerAsset.StaticLayerAsset::new, ABSTRACT_CODEC
         )
         .appendInherited(
            new KeyedCodec<>("Entries", ENTRY_ARRAY_CODEC, true),
            (asset, value) -> asset.entries = value,
            asset -> asset.entries,
            (asset, parent) -> asset.entries = parent.entries
         )
         .documentation("The ordered static-layer entries. The first active entry wins.")
         .add()
         .build();
      /**
       * Starts empty; with directEntry set, an empty array fails validation in build.
       */
      private WorldGenBiomeAsset.StaticLayerEntryValue[] entries = new WorldGenBiomeAsset.StaticLayerEntryValue[0];

      public StaticLayerAsset() {
      }

      @Nonnull
      LayerContainer.StaticLayer build(@Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull WorldGenBiomeAsset.BuildContext context) throws WorldGenCompositionException {
         try {
            // ".StaticLayer" keeps these seeds apart from a dynamic layer's seeds built from the
            // same parent seed.
            SeedString<?> seed = parentSeed.append(".StaticLayer");
            this.validateEntries(this.entries, "Static layer entry", "Direct static layers must have one entry");
            LayerContainer.StaticLayerEntry[] built = new LayerContainer.StaticLayerEntry[this.entries.length];

            for (int i = 0; i < built.length; i++) {
               SeedString<?> entrySeed = this.entrySeed(seed, this.entries[i]);
               // As in the dynamic layer, failures are labelled "Entries[i]" and each entry gets
               // the seed from entrySeed.
               built[i] = WorldGenAssetDiagnostics.at("Entries[" + i + "]", this.entries[i], value -> value.build(entrySeed, context));
            }

            // Built with the same noise-mask condition and environment index as a dynamic layer,
            // but with no offset supplier.
            return new LayerContainer.StaticLayer(built, this.mapCondition(seed, context), this.environmentIndex());
         } catch (WorldGenAssetDiagnostics.InvalidValueException exception) {
            throw exception.forAsset("WorldGenLayerAsset", this.getId());
         }
      }
   }
}
