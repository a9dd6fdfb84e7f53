/*
 * Turns JSON biome definitions into runtime `Biome` objects for world generation. There are two
 * registered variants: tile biomes become a `TileBiome` and custom biomes become a `CustomBiome`.
 * `registerCodecs` binds the variant keys to the map codec, and `ABSTRACT_CODEC` decodes the
 * shared fields with parent inheritance. `build` derives a biome seed from the parent seed and
 * `SeedName`, then asks the nested value classes to build each container; every nested class
 * appends its own segment to the seed string. Covers, layers and prefab patterns come from a
 * `WorldGenMembershipView` keyed by the biome id rather than from this asset's own fields.
 * `BuildContext` supplies the asset and id lookups during building.
 */
package com.hypixel.hytale.builtin.worldgen.assets.biome;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetCodecMapCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.blockmask.BlockMask;
import com.hypixel.hytale.builtin.worldgen.assets.SeedIndexValidator;
import com.hypixel.hytale.builtin.worldgen.assets.WorldGenAssetDiagnostics;
import com.hypixel.hytale.builtin.worldgen.assets.WorldGenMembershipView;
import com.hypixel.hytale.builtin.worldgen.assets.blockmask.BlockMaskResolver;
import com.hypixel.hytale.builtin.worldgen.assets.noise.NoiseAsset;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.HeightThresholdValue;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.NoiseConditionValue;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.PrefabBiomeMembership;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.PrefabPatternAsset;
import com.hypixel.hytale.builtin.worldgen.biome.Biome;
import com.hypixel.hytale.builtin.worldgen.biome.BiomeInterpolation;
import com.hypixel.hytale.builtin.worldgen.biome.CustomBiome;
import com.hypixel.hytale.builtin.worldgen.biome.CustomBiomeGenerator;
import com.hypixel.hytale.builtin.worldgen.biome.TileBiome;
import com.hypixel.hytale.builtin.worldgen.container.CoverContainer;
import com.hypixel.hytale.builtin.worldgen.container.EnvironmentContainer;
import com.hypixel.hytale.builtin.worldgen.container.FadeContainer;
import com.hypixel.hytale.builtin.worldgen.container.LayerContainer;
import com.hypixel.hytale.builtin.worldgen.container.PrefabContainer;
import com.hypixel.hytale.builtin.worldgen.container.TintContainer;
import com.hypixel.hytale.builtin.worldgen.container.WaterContainer;
import com.hypixel.hytale.builtin.worldgen.loader.WorldGenPrefabSupplier;
import com.hypixel.hytale.builtin.worldgen.prefab.PrefabCategory;
import com.hypixel.hytale.builtin.worldgen.util.BlockFluidEntry;
import com.hypixel.hytale.builtin.worldgen.util.ConstantNoiseProperty;
import com.hypixel.hytale.builtin.worldgen.util.NoiseBlockArray;
import com.hypixel.hytale.builtin.worldgen.util.condition.HashSetIntCondition;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.common.map.IWeightedMap;
import com.hypixel.hytale.common.map.WeightedMap;
import com.hypixel.hytale.common.util.ArrayUtil;
import com.hypixel.hytale.procedurallib.condition.ConstantBlockFluidCondition;
import com.hypixel.hytale.procedurallib.condition.ConstantIntCondition;
import com.hypixel.hytale.procedurallib.condition.DefaultCoordinateCondition;
import com.hypixel.hytale.procedurallib.condition.DefaultCoordinateRndCondition;
import com.hypixel.hytale.procedurallib.condition.HeightCondition;
import com.hypixel.hytale.procedurallib.condition.IBlockFluidCondition;
import com.hypixel.hytale.procedurallib.condition.ICoordinateCondition;
import com.hypixel.hytale.procedurallib.condition.ICoordinateRndCondition;
import com.hypixel.hytale.procedurallib.condition.IHeightThresholdInterpreter;
import com.hypixel.hytale.procedurallib.condition.IIntCondition;
import com.hypixel.hytale.procedurallib.json.SeedResource;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.procedurallib.property.NoiseProperty;
import com.hypixel.hytale.procedurallib.supplier.DoubleRangeNoiseSupplier;
import com.hypixel.hytale.procedurallib.supplier.IDoubleRange;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.prefab.selection.mask.BlockPattern;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Abstract base for both biome variants; it holds the shared decoded fields, and subclasses supply
 * only the seed path, the optional custom generator and the final `Biome` construction.
 */
public abstract class WorldGenBiomeAsset
   implements JsonAssetWithMap<String, DefaultAssetMap<String, WorldGenBiomeAsset>> {
   /**
    * Matches either a "0x" or a "#" prefix; `parseColor` uses `replaceFirst`, so only the first
    * match is removed.
    */
   private static final Pattern COLOR_PREFIX_PATTERN = Pattern.compile("0x|#");
   /**
    * Decodes the `Water` array in document order; that order becomes the entry order of the
    * `WaterContainer`.
    */
   private static final Codec<WorldGenBiomeAsset.WaterValue[]> WATER_ARRAY_CODEC = new ArrayCodec<>(
      WorldGenBiomeAsset.WaterValue.CODEC, WorldGenBiomeAsset.WaterValue[]::new
   );
   /**
    * Decodes the `Zones` array; tile and custom memberships are decoded into one shared array.
    */
   private static final Codec<BiomeZoneMembership[]> ZONE_MEMBERSHIP_ARRAY_CODEC = new ArrayCodec<>(
      BiomeZoneMembership.CODEC, BiomeZoneMembership[]::new
   );
   /**
    * Map codec that dispatches on a type key to the subclass codecs registered in
    * `registerCodecs`; it also stores the asset key in `id` and the extra-info data in `data`,
    * which the `SeedName` inheritance rule reads.
    */
   public static final AssetCodecMapCodec<String, WorldGenBiomeAsset> CODEC = new AssetCodecMapCodec<>(
      Codec.STRING,
      (t, k) -> t.id = k,
      t -> t.id,
      (t, data) -> t.data = data,
      t -> t.data
   );
   /**
    * Shared asset map for every decoded biome variant, keyed by asset id.
    */
   public static final DefaultAssetMap<String, WorldGenBiomeAsset> ASSET_MAP = new DefaultAssetMap<>();
   /**
    * Field layout shared by both subclasses through `BuilderCodec.builder(..., ABSTRACT_CODEC)`;
    * every field here is appended with inheritance, so an omitted key can take the parent's value.
    */
   public static final BuilderCodec<WorldGenBiomeAsset> ABSTRACT_CODEC = BuilderCodec.abstractBuilder(WorldGenBiomeAsset.class)
      .appendInherited(
         new KeyedCodec<>("SeedName", Codec.STRING, true),
         (t, s) -> t.seedName = s,
         t -> t.seedName,
         (t, p) -> {
            // `SeedName` is inherited only when the child's key equals the parent's id. For
            // example, an overlay keyed "Forest" over parent "Forest" copies the parent seed name.
            // An asset keyed "Forest2" whose parent is "Forest" keeps its default "" and is
            // rejected by `build`.
            if (t.data != null && Objects.equals(t.data.getKey(), p.getId())) {
               t.seedName = p.seedName;
            }
         }
      )
      .documentation("The generation seed label. Preserve converted values. Omitted values inherit only for same-key overlays. Different-key assets retain their own seed identity.")
      .add()
      .appendInherited(
         new KeyedCodec<>("Zones", ZONE_MEMBERSHIP_ARRAY_CODEC),
         (t, value) -> t.zones = value,
         t -> t.zones,
         (t, parent) -> t.zones = parent.zones
      )
      .documentation("The inherited zone memberships for this biome. Tile and Custom memberships share one converter order domain.")
      .add()
      .appendInherited(new KeyedCodec<>("Interpolation", InterpolationValue.CODEC), (t, v) -> t.interpolation = v, t -> t.interpolation, (t, p) -> t.interpolation = p.interpolation)
      .documentation("The optional border interpolation between this biome and selected neighboring biomes.")
      .add()
      .appendInherited(
         new KeyedCodec<>("TerrainHeightThreshold", PrefabPatternAsset.HEIGHT_THRESHOLD_CODEC, true),
         (t, s) -> t.terrainHeightThreshold = s,
         t -> t.terrainHeightThreshold,
         (t, p) -> t.terrainHeightThreshold = p.terrainHeightThreshold
      )
      .documentation("The world-height profile that shapes this biome's terrain surface.")
      .add()
      .appendInherited(new KeyedCodec<>("Layers", LayerValue.CODEC, true), (t, o) -> t.layers = o, t -> t.layers, (t, p) -> t.layers = p.layers)
      .documentation("The default block layer of this biome. WorldGenLayerAsset memberships supply the static and dynamic layers.")
      .add()
      .appendInherited(new KeyedCodec<>("Tint", TintValue.CODEC), (t, s) -> t.tint = s, t -> t.tint, (t, p) -> t.tint = p.tint)
      .documentation("The optional weighted color tints for this biome.")
      .add()
      .appendInherited(
         new KeyedCodec<>("Environment", EnvironmentValue.CODEC),
         (t, s) -> t.environment = s,
         t -> t.environment,
         (t, p) -> t.environment = p.environment
      )
      .documentation("The optional weighted environment assignments for this biome.")
      .add()
      .appendInherited(new KeyedCodec<>("Water", WATER_ARRAY_CODEC), (t, s) -> t.water = s, t -> t.water, (t, p) -> t.water = p.water)
      .documentation("The ordered water or fluid layers generated in this biome.")
      .add()
      .appendInherited(new KeyedCodec<>("Fade", WorldGenBiomeAsset.FadeValue.CODEC), (t, s) -> t.fade = s, t -> t.fade, (t, p) -> t.fade = p.fade)
      .documentation("The optional border and terrain fading configuration.")
      .add()
      .appendInherited(
         new KeyedCodec<>("HeightmapNoise", NoiseAsset.CHILD_ASSET_CODEC),
         (t, s) -> t.heightmapNoise = s,
         t -> t.heightmapNoise,
         (t, p) -> t.heightmapNoise = p.heightmapNoise
      )
      .documentation("The optional noise added to the biome terrain heightmap.")
      .add()
      .appendInherited(new KeyedCodec<>("MapColor", Codec.STRING), (t, s) -> t.mapColor = s, t -> t.mapColor, (t, p) -> t.mapColor = p.mapColor)
      .documentation("The hexadecimal color used to display this biome on maps. The default is red.")
      .add()
      .build();
   /**
    * Guards against registering the variant codecs twice; it is read and written only inside the
    * synchronized `registerCodecs`.
    */
   private static boolean codecsRegistered;
   @Nullable
   private String id;
   @Nullable
   private AssetExtraInfo.Data data;
   /**
    * The empty default is treated as missing: `build` throws when no `SeedName` was decoded or
    * inherited.
    */
   private String seedName = "";
   /**
    * Starts empty so that a biome without `Zones` reports an empty array rather than null.
    */
   private BiomeZoneMembership[] zones = new BiomeZoneMembership[0];
   @Nullable
   private InterpolationValue interpolation;
   @Nullable
   private HeightThresholdValue terrainHeightThreshold;
   @Nullable
   private LayerValue layers;
   @Nullable
   private TintValue tint;
   @Nullable
   private EnvironmentValue environment;
   /**
    * Starts empty so that a biome without `Water` still builds a `WaterContainer`, one with zero
    * entries.
    */
   private WorldGenBiomeAsset.WaterValue[] water = new WaterValue[0];
   @Nullable
   private WorldGenBiomeAsset.FadeValue fade;
   @Nullable
   private String heightmapNoise;
   /**
    * Null means no `MapColor` was given, in which case `parseColor` returns its red default.
    */
   @Nullable
   private String mapColor;

   /**
    * Registers the "Tile" and "Custom" type keys on `CODEC`; it must run before any biome JSON is
    * decoded through the map codec. Being synchronized and flag-guarded, it is safe to call
    * repeatedly.
    */
   public static synchronized void registerCodecs() {
      if (!codecsRegistered) {
         // The flag is set before the registrations, so a second call returns at once even if
         // registration threw partway.
         codecsRegistered = true;
         CODEC.register("Tile", WorldGenBiomeAsset.TileBiomeAsset.class, WorldGenBiomeAsset.TileBiomeAsset.CODEC);
         CODEC.register("Custom", WorldGenBiomeAsset.CustomBiomeAsset.class, WorldGenBiomeAsset.CustomBiomeAsset.CODEC);
      }
   }

   /**
    * Looks up the store registered for this class in `AssetRegistry`; it does not create one.
    */
   @Nonnull
   public static AssetStore<String, WorldGenBiomeAsset, DefaultAssetMap<String, WorldGenBiomeAsset>> getAssetStore() {
      return AssetRegistry.getAssetStore(WorldGenBiomeAsset.class);
   }

   @Nonnull
   @Override
   public String getId() {
      // An asset that has not yet received its key from `CODEC` reports "" instead of null.
      return this.id == null ? "" : this.id;
   }

   @Nonnull
   public String getSeedName() {
      return this.seedName;
   }

   @Nonnull
   public BiomeZoneMembership[] getZones() {
      return this.zones;
   }

   /**
    * Tile biomes keep this zero; `CustomBiomeAsset` overrides it with its generator's `Priority`.
    */
   public int getPriority() {
      return 0;
   }

   /**
    * Builds the runtime biome in a fixed order: check `SeedName`, validate retired layer fields,
    * derive the seed, then build interpolation, custom generator, threshold, covers, layers,
    * prefabs, tint, environment, water, fade and heightmap noise. Each component is built from the
    * same biome seed, and each nested builder appends its own suffix. The first failure ends the
    * build.
    */
   @Nonnull
   public final Biome build(
      @Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull WorldGenBiomeAsset.BuildContext context, @Nonnull WorldGenMembershipView memberships
   ) throws WorldGenCompositionException {
      try {
         // Checked before any seed is derived, because every downstream seed path contains the
         // seed name.
         if (this.seedName.isEmpty()) {
            throw WorldGenAssetDiagnostics.invalid("SeedName", "Biome asset has no SeedName value");
         } else {
            // Runs before any container is built, so an asset still using retired layer fields
            // fails even if the rest is valid.
            if (this.layers != null) {
               this.layers.validateRetiredFields(this.getId());
            }

            // The subclass decides the seed path; tile and custom biomes append different prefixes
            // before the seed name.
            SeedString<?> seed = this.biomeSeed(parentSeed);
            // Threshold building uses the adapter without a block-mask cache key.
            PrefabPatternAsset.BuildContext thresholdContext = prefabContext(context);
            // A biome without `Interpolation` uses `BiomeInterpolation.DEFAULT` instead of
            // building one.
            BiomeInterpolation interpolation = this.interpolation == null
               ? BiomeInterpolation.DEFAULT
               : this.interpolation.build(seed, context);
            // Returns null for tile biomes; `CustomBiomeAsset` returns a built generator or
            // throws.
            CustomBiomeGenerator customGenerator = this.buildCustomGenerator(seed, context);
            // `TerrainHeightThreshold` is required; `required` turns an absent value into an
            // invalid-value error naming the field.
            IHeightThresholdInterpreter threshold = required(this.terrainHeightThreshold, "TerrainHeightThreshold").build(seed, thresholdContext);
            CoverContainer covers = this.buildCovers(seed, context, memberships);
            // Layer memberships are looked up by this biome's id, so renaming the asset id changes
            // which layer assets attach to it.
            WorldGenMembershipView.LayerCollection layerMemberships = memberships.layers(this.getId());
            // The decoded `Layers` value is combined with the membership layers; failures are
            // reported under the "Layers" path.
            LayerContainer layers = WorldGenAssetDiagnostics.at("Layers", required(this.layers, "Layers"), v -> v.build(seed, context, layerMemberships));
            // Null when no prefab pattern lists this biome; `buildBiome` accepts a null
            // `PrefabContainer`.
            PrefabContainer prefabs = this.buildPrefabs(seed, context, memberships);
            // Missing `Tint`, `Environment` and `Fade` fall back to seeded defaults rather than
            // failing.
            TintContainer tint = this.tint == null ? TintValue.buildDefault(seed) : this.tint.build(seed, context);
            EnvironmentContainer environment = this.environment == null
               ? EnvironmentValue.buildDefault(seed)
               : this.environment.build(seed, context);
            WaterContainer water = this.buildWater(seed, context);
            FadeContainer fade = this.fade == null ? WorldGenBiomeAsset.FadeValue.buildDefault(seed) : this.fade.build(seed);
            // The heightmap noise stays null when `HeightmapNoise` is absent; otherwise the
            // referenced noise asset must exist.
            NoiseProperty heightmapNoise = this.heightmapNoise == null ? null : buildNoise(this.heightmapNoise, seed, context);
            // The numeric biome id comes from the context, not from the asset, and the display
            // name passed on is `seedName`.
            return this.buildBiome(
               seed,
               context,
               context.biomeId(),
               this.seedName,
               interpolation,
               customGenerator,
               threshold,
               covers,
               layers,
               prefabs,
               tint,
               environment,
               water,
               fade,
               heightmapNoise,
               parseColor(this.mapColor)
            );
         }
      } catch (WorldGenAssetDiagnostics.InvalidValueException exception) {
         // Tags the error with the asset type and this asset's id, so the nested field path is
         // reported together with the biome that contains it.
         throw exception.forAsset("WorldGenBiomeAsset", this.id);
      }
   }

   /**
    * Returns the seed string that prefixes every component seed of this biome.
    */
   @Nonnull
   protected abstract SeedString<? extends SeedResource> biomeSeed(@Nonnull SeedString<? extends SeedResource> parentSeed);

   /**
    * Tile biomes keep this null result; only custom biomes place themselves through a generator.
    */
   @Nullable
   protected CustomBiomeGenerator buildCustomGenerator(
      @Nonnull SeedString<? extends SeedResource> seed, @Nonnull WorldGenBiomeAsset.BuildContext context
   ) throws WorldGenCompositionException {
      return null;
   }

   /**
    * Receives the fully built components and picks the concrete `Biome` class; `id` comes from
    * `BuildContext.biomeId`, and `mapColor` has already been parsed.
    */
   @Nonnull
   protected abstract Biome buildBiome(
      @Nonnull SeedString<? extends SeedResource> seed,
      @Nonnull WorldGenBiomeAsset.BuildContext context,
      int id,
      @Nonnull String name,
      @Nonnull BiomeInterpolation interpolation,
      @Nullable CustomBiomeGenerator customGenerator,
      @Nonnull IHeightThresholdInterpreter threshold,
      @Nonnull CoverContainer covers,
      @Nonnull LayerContainer layers,
      @Nullable PrefabContainer prefabs,
      @Nonnull TintContainer tint,
      @Nonnull EnvironmentContainer environment,
      @Nonnull WaterContainer water,
      @Nonnull FadeContainer fade,
      @Nullable NoiseProperty heightmapNoise,
      int mapColor
   );

   /**
    * Builds one cover entry for each membership occurrence listed for this biome. An empty
    * occurrence list gives an empty container, not null.
    */
   @Nonnull
   private CoverContainer buildCovers(
      @Nonnull SeedString<? extends SeedResource> seed, @Nonnull WorldGenBiomeAsset.BuildContext context, @Nonnull WorldGenMembershipView memberships
   ) throws WorldGenCompositionException {
      List<WorldGenMembershipView.PlacementOccurrence<CoverBiomeMembership>> occurrences = memberships.covers(this.getId());
      CoverContainer.CoverContainerEntry[] entries = new CoverContainer.CoverContainerEntry[occurrences.size()];

      // Each entry's seed is the biome seed plus the occurrence's own suffix, so reordering
      // occurrences does not change which seed a cover receives. Errors are labelled with path
      // "Covers[i]".
      for (int i = 0; i < entries.length; i++) {
         WorldGenMembershipView.PlacementOccurrence<CoverBiomeMembership> occurrence = occurrences.get(i);
         entries[i] = WorldGenAssetDiagnostics.at(
            "Covers[" + i + "]",
            occurrence.membership(),
            value -> value.build(seed.append(occurrence.seedSuffix()), context)
         );
      }

      // Entries keep the occurrence order from the membership view.
      return new CoverContainer(entries);
   }

   /**
    * Builds one prefab entry for each prefab-pattern membership occurrence, or returns null when
    * there are none.
    */
   @Nullable
   private PrefabContainer buildPrefabs(
      @Nonnull SeedString<? extends SeedResource> seed, @Nonnull WorldGenBiomeAsset.BuildContext context, @Nonnull WorldGenMembershipView memberships
   ) throws WorldGenCompositionException {
      List<WorldGenMembershipView.PlacementOccurrence<PrefabBiomeMembership>> occurrences = memberships.prefabPatterns(this.getId());
      if (occurrences.isEmpty()) {
         return null;
      } else {
         // The ".PrefabContainer" segment is appended once; each entry then appends its occurrence
         // suffix.
         SeedString<?> containerSeed = seed.append(".PrefabContainer");
         PrefabContainer.PrefabContainerEntry[] entries = new PrefabContainer.PrefabContainerEntry[occurrences.size()];

         for (int i = 0; i < entries.length; i++) {
            WorldGenMembershipView.PlacementOccurrence<PrefabBiomeMembership> occurrence = occurrences.get(i);
            // The occurrence names its pattern by child key; an unknown key aborts the whole biome
            // build instead of skipping the entry.
            PrefabPatternAsset asset = context.resolvePrefabPattern(occurrence.childKey());
            if (asset == null) {
               throw WorldGenAssetDiagnostics.invalid("PrefabPattern", "PrefabPattern asset does not exist: " + occurrence.childKey());
            }

            // The resolved pattern is passed into the membership's build, which combines it with
            // the weighted prefab list.
            entries[i] = WorldGenAssetDiagnostics.at(
               "Prefabs[" + i + "]",
               occurrence.membership(),
               value -> value.build(containerSeed.append(occurrence.seedSuffix()), context, asset)
            );
         }

         return new PrefabContainer(entries);
      }
   }

   /**
    * Builds the water container from the decoded `Water` array in order.
    */
   @Nonnull
   private WaterContainer buildWater(@Nonnull SeedString<? extends SeedResource> seed, @Nonnull WorldGenBiomeAsset.BuildContext context) throws WorldGenCompositionException {
      // Seed indices are checked before any entry is built, because non-direct water entries use
      // their index in the seed path.
      validateSeedIndices(this.water, "Water");
      // Every entry receives this same container seed and derives its own path from its
      // `seedIndex` unless it is a direct entry.
      SeedString<?> containerSeed = seed.append(".WaterContainer");
      WaterContainer.Entry[] entries = new WaterContainer.Entry[this.water.length];

      for (int i = 0; i < entries.length; i++) {
         entries[i] = WorldGenAssetDiagnostics.at("Water[" + i + "]", this.water[i], value -> value.build(containerSeed, context));
      }

      return new WaterContainer(entries);
   }

   // Without a MapColor the biome is drawn in red (0xFF0000).
   private static int parseColor(@Nullable String value) {
      // Only the first prefix match is stripped before the hex parse. For example, "0x1A2B3C"
      // becomes "1A2B3C".
      return value == null ? 16711680 : WorldGenAssetDiagnostics.hexInteger(COLOR_PREFIX_PATTERN.matcher(value).replaceFirst(""), "MapColor");
   }

   /**
    * Adapter without a block-mask cache key, used by thresholds, noise masks and height
    * conditions.
    */
   @Nonnull
   static PrefabPatternAsset.BuildContext prefabContext(@Nonnull WorldGenBiomeAsset.BuildContext context) {
      return prefabContext(context, null);
   }

   /**
    * Wraps a biome `BuildContext` as the narrower context that prefab-pattern and condition
    * builders expect; `PrefabValue` passes its `MaskCacheKey` through here.
    */
   @Nonnull
   private static PrefabPatternAsset.BuildContext prefabContext(@Nonnull WorldGenBiomeAsset.BuildContext context, @Nullable String blockMaskCacheKey) {
      // Each call returns a new adapter; the adapter keeps references to `context` and
      // `blockMaskCacheKey` and forwards lookups to them.
      return new PrefabPatternAsset.BuildContext() {
         @Nullable
         @Override
         public BlockMask resolveBlockMask(@Nonnull String key) {
            return context.resolveBlockMask(key);
         }

         @Nullable
         @Override
         public NoiseAsset resolveNoise(@Nonnull String id) {
            return context.resolveNoise(id);
         }

         @Nullable
         @Override
         public PrefabCategory resolveCategory(@Nonnull String id) throws WorldGenCompositionException {
            return context.resolvePrefabCategory(id);
         }

         @Nullable
         @Override
         public String blockMaskCacheKey() {
            // Returns the key captured when the adapter was created; it is null for the
            // one-argument overload.
            return blockMaskCacheKey;
         }
      };
   }

   /**
    * Lookups supplied by the caller for the duration of one biome build; `build` and the nested
    * value classes resolve every asset reference through it.
    */
   public interface BuildContext {
      @Nullable
      default BlockMask resolveBlockMask(@Nonnull String key) {
         // By default, block masks come from the global `BlockMask` asset map; implementations can
         // override this to resolve from another source.
         return BlockMask.ASSET_MAP.getAsset(key);
      }

      /**
       * The numeric id assigned to the biome being built; it is passed directly to the `Biome`
       * constructor.
       */
      int biomeId();

      @Nullable
      NoiseAsset resolveNoise(@Nonnull String id);

      @Nullable
      PrefabPatternAsset resolvePrefabPattern(@Nonnull String id);

      /**
       * May return an empty array; `PrefabValue.build` skips such references and fails only if no
       * reference resolves at all.
       */
      @Nonnull
      WorldGenPrefabSupplier[] resolvePrefabs(@Nonnull String id);

      /**
       * `CustomGeneratorValue` treats any negative result as an unknown tile biome name.
       */
      int resolveTileBiomeId(@Nonnull String name);

      @Nonnull
      int[] resolveBiomeRule(@Nonnull String name);

      /**
       * Defaults to null, which the prefab-pattern adapter returns unchanged when a category is
       * requested.
       */
      @Nullable
      default PrefabCategory resolvePrefabCategory(@Nonnull String id) throws WorldGenCompositionException {
         return null;
      }
   }

   /**
    * Implemented by every decoded entry that carries a `SeedIndex`, so that arrays of them can be
    * validated generically.
    */
   interface IndexedValue {
      int seedIndex();
   }

   /**
    * Delegates to `SeedIndexValidator`, passing `seedIndex` as the getter and `name` as the label
    * for its error messages.
    */
   static void validateSeedIndices(@Nonnull IndexedValue[] values, @Nonnull String name) {
      SeedIndexValidator.validate(values, IndexedValue::seedIndex, name);
   }

   /**
    * Resolves a noise asset by id and builds it with the given seed; a missing id becomes an
    * invalid-value error.
    */
   @Nonnull
   static NoiseProperty buildNoise(@Nonnull String id, @Nonnull SeedString<? extends SeedResource> seed, @Nonnull WorldGenBiomeAsset.BuildContext context)
      throws WorldGenCompositionException {
      NoiseAsset asset = context.resolveNoise(id);
      if (asset == null) {
         throw WorldGenAssetDiagnostics.invalid("Noise", "Noise asset does not exist: " + id);
      } else {
         // `context::resolveNoise` is passed so that noise assets referring to other noise assets
         // resolve them through the same context.
         return asset.build(seed, context::resolveNoise);
      }
   }

   @Nonnull
   private static <T> T required(@Nullable T value, @Nonnull String field) {
      if (value == null) {
         throw WorldGenAssetDiagnostics.invalid(field, "Biome asset has no " + field + " value");
      } else {
         return value;
      }
   }

   // Keys prefixed with "fluid#" name a fluid; everything else is decoded as a block pattern entry.
   @Nonnull
   private static BlockFluidEntry resolveNoiseBlock(@Nonnull String value) {
      // A "fluid#Name" key resolves only the text after the six-character prefix, and the result
      // has block id 0 and rotation 0.
      if (value.startsWith("fluid#")) {
         String fluid = value.substring("fluid#".length());
         int fluidId = Fluid.getAssetMap().getIndex(fluid);
         // `getIndex` reports an unknown key as `Integer.MIN_VALUE`, which is turned here into an
         // invalid-value error.
         if (fluidId == Integer.MIN_VALUE) {
            throw WorldGenAssetDiagnostics.invalid("Fluid", "Fluid does not exist: " + fluid);
         }

         return new BlockFluidEntry(0, 0, fluidId);
      }

      // Non-fluid keys are decoded as block pattern entries, so a rotation embedded in the key is
      // carried into the result.
      BlockPattern.BlockEntry key = BlockPattern.BlockEntry.decode(value);
      int blockId = BlockType.getAssetMap().getIndex(key.blockTypeKey());
      if (blockId == Integer.MIN_VALUE) {
         throw WorldGenAssetDiagnostics.invalid("Block", "Block does not exist: " + value);
      }

      // The fluid id is 0 for a block entry; a block and a fluid are never combined on this path.
      return new BlockFluidEntry(blockId, key.rotation(), 0);
   }

   /**
    * Maps an optional environment key to its asset index, using `Integer.MIN_VALUE` for "no
    * environment" and throwing on an unknown key.
    */
   static int environmentIndex(@Nullable String value) {
      if (value == null) {
         return Integer.MIN_VALUE;
      }

      int index = Environment.getAssetMap().getIndex(value);
      if (index == Integer.MIN_VALUE) {
         throw WorldGenAssetDiagnostics.invalid("Environment", "Environment does not exist: " + value);
      }

      return index;
   }

   /**
    * Builds the weighted tint-color map from decoded entries; an empty array is rejected before
    * the seed indices are checked.
    */
   @Nonnull
   private static IWeightedMap<Integer> buildColorMap(@Nonnull WorldGenBiomeAsset.WeightedColorValue[] values) {
      if (values.length == 0) {
         throw WorldGenAssetDiagnostics.invalid("Tint", "Tint has no color values");
      }

      validateSeedIndices(values, "Tint color");
      // The builder's value type is `Integer`, so each color is boxed when it is stored.
      WeightedMap.Builder<Integer> builder = WeightedMap.builder(ArrayUtil.EMPTY_INTEGER_ARRAY);

      for (WorldGenBiomeAsset.WeightedColorValue value : values) {
         // Both "#" and "0x" are removed wherever they occur, and then the low 24 bits are kept.
         // For example, "#FF8800" becomes "FF8800" and yields 0xFF8800 with the given weight.
         builder.put(WorldGenAssetDiagnostics.hexInteger(value.color.replace("#", "").replace("0x", ""), "Color") & 0xffffff, value.weight);
      }

      return builder.build();
   }

   /**
    * Builds a weighted map of environment asset indices; an empty array or any unknown name fails
    * the build.
    */
   @Nonnull
   private static IWeightedMap<Integer> buildEnvironmentMap(@Nonnull WorldGenBiomeAsset.WeightedEnvironmentValue[] values) {
      if (values.length == 0) {
         throw WorldGenAssetDiagnostics.invalid("Environment", "Environment has no values");
      }

      validateSeedIndices(values, "Environment value");
      WeightedMap.Builder<Integer> builder = WeightedMap.builder(ArrayUtil.EMPTY_INTEGER_ARRAY);

      for (WorldGenBiomeAsset.WeightedEnvironmentValue value : values) {
         // Names are resolved one by one in array order, so the first unknown name is the one
         // reported.
         int index = Environment.getAssetMap().getIndex(value.name);
         if (index == Integer.MIN_VALUE) {
            throw WorldGenAssetDiagnostics.invalid("Environment", "Environment does not exist: " + value.name);
         }

         builder.put(index, value.weight);
      }

      return builder.build();
   }

   /**
    * Decoded block-or-fluid pair for a single placement; `CoverBlockValue` reuses its validation.
    */
   public static final class BlockValue {
      public static final BuilderCodec<WorldGenBiomeAsset.BlockValue> CODEC = BuilderCodec.builder(
            WorldGenBiomeAsset.BlockValue.class, WorldGenBiomeAsset.BlockValue::new
         )
         .append(new KeyedCodec<>("Block", Codec.STRING), (t, s) -> t.block = s, t -> t.block)
         .documentation("The block key for this layer entry. At least Block or Fluid is required.")
         .add()
         .append(new KeyedCodec<>("Fluid", Codec.STRING), (t, s) -> t.fluid = s, t -> t.fluid)
         .documentation("The fluid key for this layer entry. At least Block or Fluid is required.")
         .add()
         .build();
      @Nullable
      private String block;
      @Nullable
      private String fluid;

      /**
       * Resolves the block and the fluid independently, so an entry may carry both, and then
       * rejects entries that set neither.
       */
      @Nonnull
      private BlockFluidEntry build() {
         int block = 0;
         int rotation = 0;
         int fluid = 0;
         // The block string is decoded as a pattern entry; its rotation is kept, and an unknown
         // block type throws.
         if (this.block != null) {
            BlockPattern.BlockEntry key = BlockPattern.BlockEntry.decode(this.block);
            block = BlockType.getAssetMap().getIndex(key.blockTypeKey());
            if (block == Integer.MIN_VALUE) {
               throw WorldGenAssetDiagnostics.invalid("Block", "Block does not exist: " + this.block);
            }

            rotation = key.rotation();
         }

         // An unknown fluid throws here even if a valid block was also given.
         if (this.fluid != null) {
            fluid = Fluid.getAssetMap().getIndex(this.fluid);
            if (fluid == Integer.MIN_VALUE) {
               throw WorldGenAssetDiagnostics.invalid("Fluid", "Fluid does not exist: " + this.fluid);
            }
         }

         // Reached with both null only when no lookup ran; the error is labelled "Block" even
         // though either key would satisfy it.
         if (this.block == null && this.fluid == null) {
            throw WorldGenAssetDiagnostics.invalid("Block", "Block entry must have Block or Fluid");
         } else {
            // Unset parts stay 0. For example, Block "Stone" alone yields its block id, its
            // decoded rotation and fluid 0.
            return new BlockFluidEntry(block, rotation, fluid);
         }
      }
   }

   /**
    * One weighted choice inside a cover: a block or fluid plus a vertical offset.
    */
   public static final class CoverBlockValue implements WorldGenBiomeAsset.IndexedValue {
      public static final BuilderCodec<WorldGenBiomeAsset.CoverBlockValue> CODEC = BuilderCodec.builder(
            WorldGenBiomeAsset.CoverBlockValue.class, WorldGenBiomeAsset.CoverBlockValue::new
         )
         .append(new KeyedCodec<>("SeedIndex", BiomeValueCodecs.TRUNCATING_INTEGER, true), (t, v) -> t.seedIndex = v, t -> t.seedIndex)
         .documentation("The preserved index used to replay the legacy cover-block seed. Keep converted values unique and nonnegative.")
         .add()
         .append(new KeyedCodec<>("Block", Codec.STRING), (t, s) -> t.block = s, t -> t.block)
         .documentation("The block placed by this weighted cover entry.")
         .add()
         .append(new KeyedCodec<>("Fluid", Codec.STRING), (t, s) -> t.fluid = s, t -> t.fluid)
         .documentation("The fluid placed by this weighted cover entry.")
         .add()
         .append(new KeyedCodec<>("Weight", Codec.DOUBLE), (t, s) -> t.weight = s, t -> t.weight)
         .documentation("The relative selection weight of this cover entry. The default is 1.")
         .add()
         .append(new KeyedCodec<>("Offset", BiomeValueCodecs.TRUNCATING_INTEGER), (t, s) -> t.offset = s, t -> t.offset)
         .documentation("The vertical placement offset in blocks. The default is zero.")
         .add()
         .build();
      /**
       * -1 marks "not decoded"; the codec requires `SeedIndex`, and `validateSeedIndices` checks
       * the decoded values.
       */
      private int seedIndex = -1;
      @Nullable
      private String block;
      @Nullable
      private String fluid;
      /**
       * Relative weight in the cover's weighted map; entries with weights 1 and 3 are picked about
       * one and three times in four.
       */
      private double weight = 1.0;
      private int offset;

      @Override
      public int seedIndex() {
         return this.seedIndex;
      }

      /**
       * Copies `block` and `fluid` into a temporary `BlockValue` so that covers follow the same
       * lookup and error rules as plain block entries.
       */
      @Nonnull
      private BlockFluidEntry buildBlock() {
         WorldGenBiomeAsset.BlockValue value = new WorldGenBiomeAsset.BlockValue();
         value.block = this.block;
         value.fluid = this.fluid;
         return value.build();
      }
   }

   /**
    * Decoded cover definition listed by cover memberships; `build` turns it into a
    * `CoverContainerEntry` with weighted parts and placement conditions.
    */
   public static class CoverValue implements WorldGenBiomeAsset.IndexedValue {
      private static final Codec<WorldGenBiomeAsset.CoverBlockValue[]> ENTRY_ARRAY_CODEC = new ArrayCodec(
         WorldGenBiomeAsset.CoverBlockValue.CODEC, WorldGenBiomeAsset.CoverBlockValue[]::new
      );
      public static final BuilderCodec<WorldGenBiomeAsset.CoverValue> CODEC = BuilderCodec.builder(
            WorldGenBiomeAsset.CoverValue.class, WorldGenBiomeAsset.CoverValue::new
         )
         .append(new KeyedCodec<>("SeedIndex", Codec.INTEGER), (t, s) -> t.seedIndex = s, t -> t.seedIndex)
         .documentation("The nonnegative legacy seed index. It is honored only when ConvertedPin is true.")
         .add()
         .append(new KeyedCodec<>("Blocks", WorldGenBiomeAsset.CoverValue.ENTRY_ARRAY_CODEC, true), (t, o) -> t.blocks = o, t -> t.blocks)
         .documentation("The weighted blocks or fluids placed by this cover.")
         .add()
         .append(new KeyedCodec<>("NoiseMask", NoiseConditionValue.CODEC), (t, o) -> t.noiseMask = o, t -> t.noiseMask)
         .documentation("The optional noise condition for cover placement.")
         .add()
         .append(
            new KeyedCodec<>("HeightThreshold", PrefabPatternAsset.HEIGHT_THRESHOLD_CODEC), (t, s) -> t.heightThreshold = s, t -> t.heightThreshold
         )
         .documentation("The optional world-height condition for cover placement.")
         .add()
         .append(new KeyedCodec<>("Parent", BlockMask.CHILD_ASSET_CODEC), (t, s) -> t.parent = s, t -> t.parent)
         .documentation("The optional Blocks mask key or inline asset that selects substrate blocks and fluids below this cover.")
         .add()
         .append(new KeyedCodec<>("Density", Codec.DOUBLE), (t, v) -> t.density = v, t -> t.density)
         .documentation("The probability of placing this cover at an eligible coordinate. The default is 1.")
         .add()
         .append(new KeyedCodec<>("OnWater", Codec.BOOLEAN), (t, v) -> t.onWater = v, t -> t.onWater)
         .documentation("Whether this cover anchors to water surfaces. The default is false.")
         .add()
         .build();
      /**
       * Nullable so that `hasSeedIndex` can tell an omitted `SeedIndex` apart from an explicit
       * value.
       */
      @Nullable
      private Integer seedIndex;
      private WorldGenBiomeAsset.CoverBlockValue[] blocks = new CoverBlockValue[0];
      @Nullable
      private NoiseConditionValue noiseMask;
      @Nullable
      private HeightThresholdValue heightThreshold;
      @Nullable
      private String parent;
      private double density = 1.0;
      private boolean onWater;

      @Override
      public int seedIndex() {
         // Returns -1 when `SeedIndex` was omitted.
         return this.seedIndex == null ? -1 : this.seedIndex;
      }

      public boolean hasSeedIndex() {
         return this.seedIndex != null;
      }

      /**
       * Validates the block entries, builds the weighted parts, then builds the noise, height and
       * parent conditions. `Density` and `OnWater` are passed through unchanged.
       */
      @Nonnull
      public CoverContainer.CoverContainerEntry build(@Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull WorldGenBiomeAsset.BuildContext context)
         throws WorldGenCompositionException {
         SeedString<?> seed = parentSeed.append(".CoverContainerEntry");
         // Seed indices are validated before the empty check, so an empty array reaches the "no
         // block entries" error only after validation.
         WorldGenBiomeAsset.validateSeedIndices(this.blocks, "Cover block");
         if (this.blocks.length == 0) {
            throw WorldGenAssetDiagnostics.invalid("Cover", "Cover has no block entries");
         } else {
            WeightedMap.Builder<CoverContainer.CoverContainerEntry.CoverContainerEntryPart> builder = WeightedMap.builder(
               CoverContainer.CoverContainerEntry.CoverContainerEntryPart.EMPTY_ARRAY
            );

            // Each block entry becomes a part holding the resolved block or fluid and its offset,
            // weighted by `Weight`.
            for (WorldGenBiomeAsset.CoverBlockValue block : this.blocks) {
               builder.put(new CoverContainer.CoverContainerEntry.CoverContainerEntryPart(block.buildBlock(), block.offset), block.weight);
            }

            // Without `NoiseMask`, a seeded default condition from `NoiseConditionValue` is used.
            ICoordinateCondition mapCondition = this.noiseMask == null
               ? NoiseConditionValue.buildDefault(seed)
               : this.noiseMask.build(seed, WorldGenBiomeAsset.prefabContext(context));
            // Without `HeightThreshold`, every coordinate passes the height check; otherwise the
            // built threshold is wrapped in a `HeightCondition`.
            ICoordinateRndCondition heightCondition = this.heightThreshold == null
               ? DefaultCoordinateRndCondition.DEFAULT_TRUE
               : new HeightCondition(this.heightThreshold.build(seed, WorldGenBiomeAsset.prefabContext(context)));
            // Without `Parent`, every substrate block or fluid is accepted.
            IBlockFluidCondition parentCondition = ConstantBlockFluidCondition.DEFAULT_TRUE;
            if (this.parent != null) {
               // `Parent` is resolved as a block mask through the context, so an inline or keyed
               // mask selects the allowed blocks beneath the cover.
               parentCondition = BlockMaskResolver.blocks(this.parent, context::resolveBlockMask);
            }

            return new CoverContainer.CoverContainerEntry(builder.build(), mapCondition, heightCondition, parentCondition, this.density, this.onWater);
         }
      }
   }

   /**
    * Biome variant placed by its own noise generator; it adds the required `CustomBiomeGenerator`
    * field and overrides the priority.
    */
   public static final class CustomBiomeAsset extends WorldGenBiomeAsset {
      public static final BuilderCodec<WorldGenBiomeAsset.CustomBiomeAsset> CODEC = BuilderCodec.builder(
            WorldGenBiomeAsset.CustomBiomeAsset.class,
            WorldGenBiomeAsset.CustomBiomeAsset::new,
            WorldGenBiomeAsset.ABSTRACT_CODEC
         )
         .appendInherited(
            new KeyedCodec<>("CustomBiomeGenerator", WorldGenBiomeAsset.CustomGeneratorValue.CODEC, true),
            (t, o) -> t.generator = o,
            t -> t.generator,
            (t, p) -> t.generator = p.generator
         )
         .documentation("The noise and priority rules that place this custom biome.")
         .add()
         .build();
      @Nullable
      private WorldGenBiomeAsset.CustomGeneratorValue generator;

      @Override
      public int getPriority() {
         // Reports the generator's `Priority`, or 0 when no generator was decoded.
         return this.generator == null ? 0 : this.generator.priority;
      }

      @Nonnull
      @Override
      protected SeedString<? extends SeedResource> biomeSeed(@Nonnull SeedString<? extends SeedResource> parentSeed) {
         // Appends "TileBiome-" plus the seed name with no leading dot, whereas `TileBiomeAsset`
         // appends ".TileBiome-". With seed name "X", this variant appends "TileBiome-X".
         return parentSeed.append("TileBiome-" + this.getSeedName());
      }

      @Nonnull
      @Override
      protected CustomBiomeGenerator buildCustomGenerator(
         @Nonnull SeedString<? extends SeedResource> seed, @Nonnull WorldGenBiomeAsset.BuildContext context
      ) throws WorldGenCompositionException {
         // A custom biome without `CustomBiomeGenerator` fails here, before its threshold and
         // containers are built.
         return required(this.generator, "CustomBiomeGenerator").build(seed, context);
      }

      @Nonnull
      @Override
      protected Biome buildBiome(
         @Nonnull SeedString<? extends SeedResource> seed,
         @Nonnull WorldGenBiomeAsset.BuildContext context,
         int id,
         @Nonnull String name,
         @Nonnull BiomeInterpolation interpolation,
         @Nullable CustomBiomeGenerator customGenerator,
         @Nonnull IHeightThresholdInterpreter threshold,
         @Nonnull CoverContainer covers,
         @Nonnull LayerContainer layers,
         @Nullable PrefabContainer prefabs,
         @Nonnull TintContainer tint,
         @Nonnull EnvironmentContainer environment,
         @Nonnull WaterContainer water,
         @Nonnull FadeContainer fade,
         @Nullable NoiseProperty heightmapNoise,
         int mapColor
      ) {
         // `required` is applied again to `customGenerator`, so a null generator also fails at
         // construction time.
         return new CustomBiome(
            id,
            name,
            interpolation,
            required(customGenerator, "CustomBiomeGenerator"),
            threshold,
            covers,
            layers,
            prefabs,
            tint,
            environment,
            water,
            fade,
            heightmapNoise,
            mapColor
         );
      }
   }

   /**
    * Decoded placement rule for a custom biome: a noise, the accepted threshold, an optional mask
    * of tile biomes and a priority.
    */
   public static final class CustomGeneratorValue {
      public static final BuilderCodec<WorldGenBiomeAsset.CustomGeneratorValue> CODEC = BuilderCodec.builder(
            WorldGenBiomeAsset.CustomGeneratorValue.class, WorldGenBiomeAsset.CustomGeneratorValue::new
         )
         .append(new KeyedCodec<>("Noise", NoiseAsset.CHILD_ASSET_CODEC, true), (t, o) -> t.noise = o, t -> t.noise)
         .documentation("The noise used to select this custom biome.")
         .add()
         .append(new KeyedCodec<>("Threshold", BiomeValueCodecs.THRESHOLD, true), (t, o) -> t.threshold = o, t -> t.threshold)
         .documentation("The accepted noise value or ranges for this custom biome.")
         .add()
         .append(new KeyedCodec<>("BiomeMask", Codec.STRING_ARRAY), (t, s) -> t.biomeMask = s, t -> t.biomeMask)
         .documentation("The optional tile-biome rules where this custom biome can appear.")
         .add()
         .append(new KeyedCodec<>("Priority", BiomeValueCodecs.TRUNCATING_INTEGER), (t, s) -> t.priority = s, t -> t.priority)
         .documentation("The precedence of this custom biome. Higher values are evaluated first. The default is zero.")
         .add()
         .build();
      private String noise = "";
      @Nullable
      private BiomeValueCodecs.ThresholdValue threshold;
      @Nullable
      private String[] biomeMask;
      /**
       * Passed to the `CustomBiomeGenerator`; the codec leaves it at zero when `Priority` is
       * omitted.
       */
      private int priority;

      /**
       * Resolves the mask names, builds the noise and threshold under one ".CustomBiomeGenerator"
       * seed, and constructs the generator.
       */
      @Nonnull
      private CustomBiomeGenerator build(
         @Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull WorldGenBiomeAsset.BuildContext context
      ) throws WorldGenCompositionException {
         SeedString<?> seed = parentSeed.append(".CustomBiomeGenerator");
         // Without `BiomeMask`, the mask accepts every tile-biome id.
         IIntCondition mask = ConstantIntCondition.DEFAULT_TRUE;
         if (this.biomeMask != null) {
            // Names are resolved to ids through the context; duplicate names collapse into one set
            // entry.
            IntOpenHashSet ids = new IntOpenHashSet(this.biomeMask.length);

            for (String name : this.biomeMask) {
               int id = context.resolveTileBiomeId(name);
               // A negative id from `resolveTileBiomeId` means the name is unknown and fails the
               // build.
               if (id < 0) {
                  throw WorldGenAssetDiagnostics.invalid("Name", "Tile biome does not exist: " + name);
               }

               ids.add(id);
            }

            // The custom biome is allowed only over tile biomes whose ids are in this set.
            mask = new HashSetIntCondition(ids);
         }

         // The noise and the threshold share the generator seed; the threshold must be present.
         return new CustomBiomeGenerator(
            WorldGenBiomeAsset.buildNoise(this.noise, seed, context),
            required(this.threshold, "CustomBiomeGenerator.Threshold").build(seed),
            mask,
            this.priority
         );
      }
   }

   /**
    * One dynamic layer entry: an optional block sequence gated by an optional noise mask.
    */
   public static final class DynamicLayerEntryValue implements WorldGenBiomeAsset.IndexedValue {
      public static final BuilderCodec<WorldGenBiomeAsset.DynamicLayerEntryValue> CODEC = BuilderCodec.builder(
            WorldGenBiomeAsset.DynamicLayerEntryValue.class, WorldGenBiomeAsset.DynamicLayerEntryValue::new
         )
         .append(new KeyedCodec<>("SeedIndex", BiomeValueCodecs.TRUNCATING_INTEGER, true), (t, v) -> t.seedIndex = v, t -> t.seedIndex)
         .documentation("The preserved index used to replay the legacy dynamic-entry seed. Keep converted values unique and nonnegative.")
         .add()
         .append(new KeyedCodec<>("Blocks", WorldGenBiomeAsset.NoiseBlockArrayValue.CODEC), (t, o) -> t.blocks = o, t -> t.blocks)
         .documentation("The optional ordered block sequence generated by this entry.")
         .add()
         .append(new KeyedCodec<>("NoiseMask", NoiseConditionValue.CODEC), (t, o) -> t.noiseMask = o, t -> t.noiseMask)
         .documentation("The optional noise condition for this dynamic entry.")
         .add()
         .build();
      private int seedIndex = -1;
      @Nullable
      private WorldGenBiomeAsset.NoiseBlockArrayValue blocks;
      @Nullable
      private NoiseConditionValue noiseMask;

      @Override
      public int seedIndex() {
         return this.seedIndex;
      }

      /**
       * Both the block sequence and the noise mask are built from the ".LayerEntry" seed; absent
       * parts fall back to `NoiseBlockArray.EMPTY` and the default noise condition.
       */
      @Nonnull
      LayerContainer.DynamicLayerEntry build(@Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull WorldGenBiomeAsset.BuildContext context)
         throws WorldGenCompositionException {
         SeedString<?> seed = parentSeed.append(".LayerEntry");
         return new LayerContainer.DynamicLayerEntry(
            this.blocks == null ? NoiseBlockArray.EMPTY : this.blocks.build(seed, context),
            this.noiseMask == null ? NoiseConditionValue.buildDefault(seed) : this.noiseMask.build(seed, WorldGenBiomeAsset.prefabContext(context))
         );
      }
   }

   /**
    * Fallback environment selection; its values are weighted and picked by noise when there is
    * more than one.
    */
   public static final class EnvironmentDefaultValue {
      private static final Codec<WorldGenBiomeAsset.WeightedEnvironmentValue[]> VALUE_ARRAY_CODEC = new ArrayCodec(
         WorldGenBiomeAsset.WeightedEnvironmentValue.CODEC, WorldGenBiomeAsset.WeightedEnvironmentValue[]::new
      );
      public static final BuilderCodec<WorldGenBiomeAsset.EnvironmentDefaultValue> CODEC = BuilderCodec.builder(
            WorldGenBiomeAsset.EnvironmentDefaultValue.class, WorldGenBiomeAsset.EnvironmentDefaultValue::new
         )
         .append(
            new KeyedCodec<>("Values", WorldGenBiomeAsset.EnvironmentDefaultValue.VALUE_ARRAY_CODEC, true),
            (t, s) -> t.values = s,
            t -> t.values
         )
         .documentation("The weighted environment keys available to the default selection.")
         .add()
         .append(new KeyedCodec<>("Noise", NoiseAsset.CHILD_ASSET_CODEC), (t, s) -> t.noise = s, t -> t.noise)
         .documentation("The noise used to select among multiple Values. It is required when Values has multiple entries.")
         .add()
         .build();
      private WorldGenBiomeAsset.WeightedEnvironmentValue[] values = new WeightedEnvironmentValue[0];
      @Nullable
      private String noise;

      /**
       * Builds the weighted environment map and, when needed, the selecting noise, both under
       * ".EnvironmentContainer".
       */
      @Nonnull
      EnvironmentContainer.DefaultEnvironmentContainerEntry build(
         @Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull WorldGenBiomeAsset.BuildContext context
      ) throws WorldGenCompositionException {
         SeedString<?> seed = parentSeed.append(".EnvironmentContainer");
         IWeightedMap<Integer> map = WorldGenBiomeAsset.buildEnvironmentMap(this.values);
         // A single value needs no selection, so constant zero noise is used and `Noise` may be
         // absent. With two or more values, `Noise` is required.
         NoiseProperty noise = this.values.length > 1
            ? WorldGenBiomeAsset.buildNoise(required(this.noise, "Environment.Default.Noise"), seed, context)
            : ConstantNoiseProperty.DEFAULT_ZERO;
         return new EnvironmentContainer.DefaultEnvironmentContainerEntry(map, noise);
      }
   }

   /**
    * One environment selection gated by a noise mask; it shares the weighted-map and noise rules
    * of `EnvironmentDefaultValue`.
    */
   public static final class EnvironmentEntryValue implements WorldGenBiomeAsset.IndexedValue {
      private static final Codec<WorldGenBiomeAsset.WeightedEnvironmentValue[]> VALUE_ARRAY_CODEC = new ArrayCodec(
         WorldGenBiomeAsset.WeightedEnvironmentValue.CODEC, WorldGenBiomeAsset.WeightedEnvironmentValue[]::new
      );
      public static final BuilderCodec<WorldGenBiomeAsset.EnvironmentEntryValue> CODEC = BuilderCodec.builder(
            WorldGenBiomeAsset.EnvironmentEntryValue.class, WorldGenBiomeAsset.EnvironmentEntryValue::new
         )
         .append(new KeyedCodec<>("SeedIndex", BiomeValueCodecs.TRUNCATING_INTEGER, true), (t, v) -> t.seedIndex = v, t -> t.seedIndex)
         .documentation("The preserved index used to replay the legacy environment seed. Keep converted values unique and nonnegative.")
         .add()
         .append(
            new KeyedCodec<>("Values", WorldGenBiomeAsset.EnvironmentEntryValue.VALUE_ARRAY_CODEC, true),
            (t, s) -> t.values = s,
            t -> t.values
         )
         .documentation("The weighted environment keys available to this selection.")
         .add()
         .append(new KeyedCodec<>("Noise", NoiseAsset.CHILD_ASSET_CODEC), (t, s) -> t.noise = s, t -> t.noise)
         .documentation("The noise used to select among multiple Values. It is required when Values has multiple entries.")
         .add()
         .append(new KeyedCodec<>("NoiseMask", NoiseConditionValue.CODEC), (t, s) -> t.noiseMask = s, t -> t.noiseMask)
         .documentation("The optional noise condition that activates this environment selection.")
         .add()
         .build();
      /**
       * Package-private, unlike the other fields; -1 means not decoded.
       */
      int seedIndex = -1;
      private WorldGenBiomeAsset.WeightedEnvironmentValue[] values = new WeightedEnvironmentValue[0];
      @Nullable
      private String noise;
      @Nullable
      private NoiseConditionValue noiseMask;

      @Override
      public int seedIndex() {
         return this.seedIndex;
      }

      /**
       * Uses the same ".EnvironmentContainer" seed for the map noise and the mask; `NoiseMask`
       * falls back to the seeded default condition.
       */
      @Nonnull
      EnvironmentContainer.EnvironmentContainerEntry build(
         @Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull WorldGenBiomeAsset.BuildContext context
      ) throws WorldGenCompositionException {
         SeedString<?> seed = parentSeed.append(".EnvironmentContainer");
         IWeightedMap<Integer> map = WorldGenBiomeAsset.buildEnvironmentMap(this.values);
         NoiseProperty noise = this.values.length > 1
            ? WorldGenBiomeAsset.buildNoise(required(this.noise, "Environment.Noise"), seed, context)
            : ConstantNoiseProperty.DEFAULT_ZERO;
         return new EnvironmentContainer.EnvironmentContainerEntry(
            map, noise, this.noiseMask == null ? NoiseConditionValue.buildDefault(seed) : this.noiseMask.build(seed, WorldGenBiomeAsset.prefabContext(context))
         );
      }
   }

   /**
    * Decoded border and terrain fade distances; every distance defaults to zero.
    */
   public static final class FadeValue {
      public static final BuilderCodec<WorldGenBiomeAsset.FadeValue> CODEC = BuilderCodec.builder(
            WorldGenBiomeAsset.FadeValue.class, WorldGenBiomeAsset.FadeValue::new
         )
         .append(new KeyedCodec<>("FadeStart", Codec.DOUBLE), (t, v) -> t.fadeStart = v, t -> t.fadeStart)
         .documentation("The border distance where biome-mask fading begins, in blocks. The default is zero.")
         .add()
         .append(new KeyedCodec<>("FadeLength", Codec.DOUBLE), (t, v) -> t.fadeLength = v, t -> t.fadeLength)
         .documentation("The border distance over which biome-mask fading occurs, in blocks. The default is zero.")
         .add()
         .append(new KeyedCodec<>("TerrainStart", Codec.DOUBLE), (t, v) -> t.terrainStart = v, t -> t.terrainStart)
         .documentation("The border distance where terrain blending begins, in blocks. The default is zero.")
         .add()
         .append(new KeyedCodec<>("TerrainLength", Codec.DOUBLE), (t, v) -> t.terrainLength = v, t -> t.terrainLength)
         .documentation("The border distance over which terrain blending occurs, in blocks. The default is zero.")
         .add()
         .append(new KeyedCodec<>("FadeHeightmap", Codec.DOUBLE), (t, s) -> t.fadeHeightmap = s, t -> t.fadeHeightmap)
         .documentation("The heightmap level used for vertical fading. If absent, heightmap fading is disabled.")
         .add()
         .build();
      private double fadeStart;
      private double fadeLength;
      private double terrainStart;
      private double terrainLength;
      /**
       * Negative infinity is the stored marker for "heightmap fading off" when `FadeHeightmap` is
       * omitted.
       */
      private double fadeHeightmap = Double.NEGATIVE_INFINITY;

      /**
       * Copies the five decoded numbers into a `FadeContainer`; no seed is derived.
       */
      @Nonnull
      private FadeContainer build(@Nonnull SeedString<? extends SeedResource> seed) {
         return new FadeContainer(this.fadeStart, this.fadeLength, this.terrainStart, this.terrainLength, this.fadeHeightmap);
      }

      @Nonnull
      private static FadeContainer buildDefault(@Nonnull SeedString<? extends SeedResource> seed) {
         // Matches the values an empty `Fade` object decodes to: zero distances and heightmap
         // fading off.
         return new FadeContainer(0.0, 0.0, 0.0, 0.0, Double.NEGATIVE_INFINITY);
      }
   }

   /**
    * Decoded interpolation radius for a set of neighboring biome rules; its fields are
    * package-private for use elsewhere in this package.
    */
   public static final class InterpolationEntryValue implements WorldGenBiomeAsset.IndexedValue {
      public static final BuilderCodec<WorldGenBiomeAsset.InterpolationEntryValue> CODEC = BuilderCodec.builder(
            WorldGenBiomeAsset.InterpolationEntryValue.class, WorldGenBiomeAsset.InterpolationEntryValue::new
         )
         .append(new KeyedCodec<>("SeedIndex", BiomeValueCodecs.TRUNCATING_INTEGER, true), (t, s) -> t.seedIndex = s, t -> t.seedIndex)
         .documentation("The preserved index used to replay the legacy interpolation seed. Keep converted values unique and nonnegative.")
         .add()
         .append(new KeyedCodec<>("Mask", Codec.STRING_ARRAY, true), (t, s) -> t.mask = s, t -> t.mask)
         .documentation("The biome rules that use this interpolation radius.")
         .add()
         .append(
            new KeyedCodec<>("Radius", BiomeValueCodecs.TRUNCATING_INTEGER, true), (t, s) -> t.radius = s, t -> t.radius
         )
         .documentation("The border interpolation radius in blocks. It must not exceed DefaultRadius.")
         .add()
         .build();
      int seedIndex = -1;
      /**
       * Starts empty so that a decoded entry never has a null mask array.
       */
      String[] mask = new String[0];
      int radius;

      @Override
      public int seedIndex() {
         return this.seedIndex;
      }
   }

   /**
    * Decoded ordered block sequence; `DirectEntry` selects whether the entries share the array
    * seed or each derive one from their `SeedIndex`.
    */
   public static final class NoiseBlockArrayValue {
      private static final Codec<WorldGenBiomeAsset.NoiseBlockValue[]> ENTRY_ARRAY_CODEC = new ArrayCodec(
         WorldGenBiomeAsset.NoiseBlockValue.CODEC, WorldGenBiomeAsset.NoiseBlockValue[]::new
      );
      public static final BuilderCodec<WorldGenBiomeAsset.NoiseBlockArrayValue> CODEC = BuilderCodec.builder(
            WorldGenBiomeAsset.NoiseBlockArrayValue.class, WorldGenBiomeAsset.NoiseBlockArrayValue::new
         )
         .append(new KeyedCodec<>("Entries", WorldGenBiomeAsset.NoiseBlockArrayValue.ENTRY_ARRAY_CODEC, true), (t, s) -> t.entries = s, t -> t.entries)
         .documentation("The ordered block entries generated by this sequence.")
         .add()
         .append(new KeyedCodec<>("DirectEntry", Codec.BOOLEAN), (t, s) -> t.directEntry = s, t -> t.directEntry)
         .documentation("Whether this sequence preserves the direct legacy seed path. When true, Entries must contain exactly one item.")
         .add()
         .build();
      private WorldGenBiomeAsset.NoiseBlockValue[] entries = new NoiseBlockValue[0];
      private boolean directEntry;

      /**
       * Validates the indices and the direct-entry rule, then builds each entry under a
       * ".NoiseBlockArray" seed in array order.
       */
      @Nonnull
      private NoiseBlockArray build(@Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull WorldGenBiomeAsset.BuildContext context)
         throws WorldGenCompositionException {
         SeedString<?> seed = parentSeed.append(".NoiseBlockArray");
         WorldGenBiomeAsset.validateSeedIndices(this.entries, "Noise block");
         // A direct array must hold exactly one entry, because every entry would otherwise receive
         // the same seed.
         if (this.directEntry && this.entries.length != 1) {
            throw WorldGenAssetDiagnostics.invalid("Direct", "Direct noise block arrays must have one entry");
         } else {
            NoiseBlockArray.Entry[] entries = new NoiseBlockArray.Entry[this.entries.length];

            for (int i = 0; i < entries.length; i++) {
               // Non-direct entries append "-" plus their index. For example, `SeedIndex` 2 gives
               // "….NoiseBlockArray-2.Entry", while a direct entry gives
               // "….NoiseBlockArray.Entry".
               SeedString<? extends SeedResource> entrySeed = this.directEntry ? seed : seed.append("-" + this.entries[i].seedIndex);
               entries[i] = WorldGenAssetDiagnostics.at(
                  "Entries[" + i + "]",
                  this.entries[i],
                  value -> value.build(entrySeed.append(".Entry"), context)
               );
            }

            return new NoiseBlockArray(entries);
         }
      }
   }

   /**
    * One block in a sequence: a block or "fluid#" key with a repeat range and an optional repeat
    * noise.
    */
   public static final class NoiseBlockValue implements WorldGenBiomeAsset.IndexedValue {
      public static final BuilderCodec<WorldGenBiomeAsset.NoiseBlockValue> CODEC = BuilderCodec.builder(
            WorldGenBiomeAsset.NoiseBlockValue.class, WorldGenBiomeAsset.NoiseBlockValue::new
         )
         .append(new KeyedCodec<>("SeedIndex", BiomeValueCodecs.TRUNCATING_INTEGER, true), (t, s) -> t.seedIndex = s, t -> t.seedIndex)
         .documentation("The preserved index used to replay the legacy block seed. Keep converted values unique and nonnegative.")
         .add()
         .append(new KeyedCodec<>("Block", Codec.STRING, true), (t, s) -> t.block = s, t -> t.block)
         .documentation("The block key or fluid-prefixed key generated by this entry.")
         .add()
         .append(new KeyedCodec<>("Primitive", Codec.BOOLEAN), (t, s) -> t.primitive = s, t -> t.primitive)
         .documentation("Whether Repeat uses an unseeded primitive range. The default is false.")
         .add()
         .append(new KeyedCodec<>("Repeat", BiomeValueCodecs.RANGE), (t, s) -> t.repeat = s, t -> t.repeat)
         .documentation("The random number of times this block repeats vertically. The default is 1.")
         .add()
         .append(new KeyedCodec<>("RepeatNoise", NoiseAsset.CHILD_ASSET_CODEC), (t, s) -> t.repeatNoise = s, t -> t.repeatNoise)
         .documentation("The optional noise that modifies the repeat count.")
         .add()
         .build();
      private int seedIndex = -1;
      private String block = "";
      private boolean primitive;
      @Nullable
      private BiomeValueCodecs.RangeValue repeat;
      @Nullable
      private String repeatNoise;

      @Override
      public int seedIndex() {
         return this.seedIndex;
      }

      /**
       * Builds the repeat range, the repeat noise and the resolved block; the raw `Block` string
       * is also kept in the entry.
       */
      @Nonnull
      private NoiseBlockArray.Entry build(@Nonnull SeedString<? extends SeedResource> seed, @Nonnull WorldGenBiomeAsset.BuildContext context) throws WorldGenCompositionException {
         // An omitted `Repeat` becomes the single value 1.0, so the block is placed once.
         BiomeValueCodecs.RangeValue repeatValue = this.repeat == null ? new BiomeValueCodecs.RangeValue(1.0) : this.repeat;
         // `Primitive` selects an unseeded range, so the seed does not affect the repeat count.
         IDoubleRange repeat = this.primitive ? repeatValue.buildWithoutSeed() : repeatValue.build(seed);
         NoiseProperty repeatNoise = this.repeatNoise == null
            ? ConstantNoiseProperty.DEFAULT_ZERO
            : WorldGenBiomeAsset.buildNoise(this.repeatNoise, seed, context);
         // Unknown blocks or fluids fail here through `resolveNoiseBlock`.
         return new NoiseBlockArray.Entry(this.block, WorldGenBiomeAsset.resolveNoiseBlock(this.block), repeat, repeatNoise);
      }
   }

   /**
    * Decoded weighted prefab group listed by prefab memberships; `build` pairs it with the
    * resolved pattern to form a `PrefabContainerEntry`.
    */
   public static class PrefabValue implements WorldGenBiomeAsset.IndexedValue {
      private static final Codec<WorldGenBiomeAsset.WeightedPrefabValue[]> WEIGHTED_PREFAB_ARRAY_CODEC = new ArrayCodec(
         WorldGenBiomeAsset.WeightedPrefabValue.CODEC, WorldGenBiomeAsset.WeightedPrefabValue[]::new
      );
      public static final BuilderCodec<WorldGenBiomeAsset.PrefabValue> CODEC = BuilderCodec.builder(
            WorldGenBiomeAsset.PrefabValue.class, WorldGenBiomeAsset.PrefabValue::new
         )
         .append(new KeyedCodec<>("SeedIndex", Codec.INTEGER), (t, s) -> t.seedIndex = s, t -> t.seedIndex)
         .documentation("The nonnegative legacy seed index. It is honored only when ConvertedPin is true.")
         .add()
         .append(
            new KeyedCodec<>("Prefabs", WorldGenBiomeAsset.PrefabValue.WEIGHTED_PREFAB_ARRAY_CODEC, true),
            (t, s) -> t.prefabs = s,
            t -> t.prefabs
         )
         .documentation("The weighted prefab references available to this group.")
         .add()
         .append(new KeyedCodec<>("MaskCacheKey", Codec.STRING), (t, s) -> t.maskCacheKey = s, t -> t.maskCacheKey)
         .documentation("The optional cache key shared by equivalent placement masks.")
         .add()
         .append(new KeyedCodec<>("Environment", Codec.STRING), (t, s) -> t.environment = s, t -> t.environment)
         .documentation("The optional environment key assigned around placed prefabs.")
         .add()
         .build();
      /**
       * Nullable so that `hasSeedIndex` can tell an omitted `SeedIndex` apart from an explicit
       * value.
       */
      @Nullable
      private Integer seedIndex;
      private WorldGenBiomeAsset.WeightedPrefabValue[] prefabs = new WeightedPrefabValue[0];
      @Nullable
      private String maskCacheKey;
      @Nullable
      private String environment;

      @Override
      public int seedIndex() {
         // Returns -1 when `SeedIndex` was omitted.
         return this.seedIndex == null ? -1 : this.seedIndex;
      }

      public boolean hasSeedIndex() {
         return this.seedIndex != null;
      }

      /**
       * Builds the weighted prefab supplier map, the pattern with this group's mask cache key, and
       * the optional environment index.
       */
      @Nonnull
      public PrefabContainer.PrefabContainerEntry build(
         @Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull WorldGenBiomeAsset.BuildContext context, @Nonnull PrefabPatternAsset asset
      ) throws WorldGenCompositionException {
         SeedString<?> seed = parentSeed.append(".PrefabContainerEntry");
         WorldGenBiomeAsset.validateSeedIndices(this.prefabs, "Weighted prefab");
         WeightedMap.Builder<WorldGenPrefabSupplier> builder = WeightedMap.builder(WorldGenPrefabSupplier.EMPTY_ARRAY);

         for (WorldGenBiomeAsset.WeightedPrefabValue prefab : this.prefabs) {
            // One reference can resolve to several suppliers, which then share the reference's
            // weight.
            WorldGenPrefabSupplier[] values = context.resolvePrefabs(prefab.prefab);
            // References that resolve to nothing are skipped instead of failing one by one.
            if (values.length != 0) {
               // With an explicit weight, that weight is split evenly: `Weight` 3 over 3 suppliers
               // gives 1.0 each. Without `Weight`, each supplier gets 1.0, so 4 suppliers weigh 4
               // in total.
               double perWeight = prefab.weight == null ? 1.0 : prefab.weight / values.length;

               for (WorldGenPrefabSupplier value : values) {
                  builder.put(value, perWeight);
               }
            }
         }

         // The group fails only if no reference produced any supplier.
         if (builder.size() == 0) {
            throw WorldGenAssetDiagnostics.invalid("Prefab", "Prefab entry resolves no prefab resources");
         } else {
            // The pattern is built through an adapter that carries `MaskCacheKey`; an absent
            // `Environment` becomes `Integer.MIN_VALUE`.
            return new PrefabContainer.PrefabContainerEntry(
               builder.build(),
               asset.build(seed, WorldGenBiomeAsset.prefabContext(context, this.maskCacheKey)),
               WorldGenBiomeAsset.environmentIndex(this.environment)
            );
         }
      }
   }

   /**
    * One static layer entry: a block sequence placed between noise-adjusted minimum and maximum
    * world Y ranges.
    */
   public static final class StaticLayerEntryValue implements WorldGenBiomeAsset.IndexedValue {
      public static final BuilderCodec<WorldGenBiomeAsset.StaticLayerEntryValue> CODEC = BuilderCodec.builder(
            WorldGenBiomeAsset.StaticLayerEntryValue.class, WorldGenBiomeAsset.StaticLayerEntryValue::new
         )
         .append(new KeyedCodec<>("SeedIndex", BiomeValueCodecs.TRUNCATING_INTEGER, true), (t, s) -> t.seedIndex = s, t -> t.seedIndex)
         .documentation("The preserved index used to replay the legacy static-entry seed. Keep converted values unique and nonnegative.")
         .add()
         .append(new KeyedCodec<>("Blocks", WorldGenBiomeAsset.NoiseBlockArrayValue.CODEC), (t, s) -> t.blocks = s, t -> t.blocks)
         .documentation("The optional ordered block sequence generated by this entry.")
         .add()
         .append(new KeyedCodec<>("NoiseMask", NoiseConditionValue.CODEC), (t, s) -> t.noiseMask = s, t -> t.noiseMask)
         .documentation("The optional noise condition for this static entry.")
         .add()
         .append(new KeyedCodec<>("Min", BiomeValueCodecs.RANGE, true), (t, s) -> t.min = s, t -> t.min)
         .documentation("The minimum absolute world Y range for this static entry.")
         .add()
         .append(new KeyedCodec<>("MinNoise", NoiseAsset.CHILD_ASSET_CODEC), (t, s) -> t.minNoise = s, t -> t.minNoise)
         .documentation("The optional noise that modifies the minimum world Y value.")
         .add()
         .append(new KeyedCodec<>("Max", BiomeValueCodecs.RANGE, true), (t, s) -> t.max = s, t -> t.max)
         .documentation("The maximum absolute world Y range for this static entry.")
         .add()
         .append(new KeyedCodec<>("MaxNoise", NoiseAsset.CHILD_ASSET_CODEC), (t, s) -> t.maxNoise = s, t -> t.maxNoise)
         .documentation("The optional noise that modifies the maximum world Y value.")
         .add()
         .build();
      private int seedIndex = -1;
      @Nullable
      private WorldGenBiomeAsset.NoiseBlockArrayValue blocks;
      @Nullable
      private NoiseConditionValue noiseMask;
      @Nullable
      private BiomeValueCodecs.RangeValue min;
      @Nullable
      private String minNoise;
      @Nullable
      private BiomeValueCodecs.RangeValue max;
      @Nullable
      private String maxNoise;

      @Override
      public int seedIndex() {
         return this.seedIndex;
      }

      /**
       * Builds `Min` and `Max` with their noises and then the blocks and the mask, all from one
       * seed; both ranges are required.
       */
      @Nonnull
      LayerContainer.StaticLayerEntry build(
         @Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull WorldGenBiomeAsset.BuildContext context
      ) throws WorldGenCompositionException {
         // Two segments are appended, giving "….StaticLayerEntry.LayerEntry", which differs from
         // the dynamic entries' ".LayerEntry".
         SeedString<?> seed = parentSeed.append(".StaticLayerEntry").append(".LayerEntry");
         // `Min` is checked and built before `Max`, so a missing `Min` is reported first.
         IDoubleRange min = required(this.min, "Static layer Min").build(seed);
         NoiseProperty minNoise = this.minNoise == null
            ? ConstantNoiseProperty.DEFAULT_ZERO
            : WorldGenBiomeAsset.buildNoise(this.minNoise, seed, context);
         IDoubleRange max = required(this.max, "Static layer Max").build(seed);
         NoiseProperty maxNoise = this.maxNoise == null
            ? ConstantNoiseProperty.DEFAULT_ZERO
            : WorldGenBiomeAsset.buildNoise(this.maxNoise, seed, context);
         return new LayerContainer.StaticLayerEntry(
            this.blocks == null ? NoiseBlockArray.EMPTY : this.blocks.build(seed, context),
            this.noiseMask == null ? NoiseConditionValue.buildDefault(seed) : this.noiseMask.build(seed, WorldGenBiomeAsset.prefabContext(context)),
            new DoubleRangeNoiseSupplier(min, minNoise),
            new DoubleRangeNoiseSupplier(max, maxNoise)
         );
      }
   }

   /**
    * Biome variant chosen by weighted tile selection; it adds `Weight` and `SizeModifier` to the
    * shared fields.
    */
   public static final class TileBiomeAsset extends WorldGenBiomeAsset {
      public static final BuilderCodec<WorldGenBiomeAsset.TileBiomeAsset> CODEC = BuilderCodec.builder(
            WorldGenBiomeAsset.TileBiomeAsset.class, WorldGenBiomeAsset.TileBiomeAsset::new, WorldGenBiomeAsset.ABSTRACT_CODEC
         )
         .appendInherited(new KeyedCodec<>("Weight", Codec.DOUBLE), (t, s) -> t.weight = s, t -> t.weight, (t, p) -> t.weight = p.weight)
         .documentation("The relative selection weight of this tile biome. The default is 1.")
         .add()
         .appendInherited(
            new KeyedCodec<>("SizeModifier", Codec.DOUBLE), (t, s) -> t.sizeModifier = s, t -> t.sizeModifier, (t, p) -> t.sizeModifier = p.sizeModifier
         )
         .documentation("The biome-size value stored by world generation assets. It currently does not change biome cell selection.")
         .add()
         .build();
      private double weight = 1.0;
      /**
       * Squared before it is passed to `TileBiome`; it defaults to 1.0, which squares to 1.0.
       */
      private double sizeModifier = 1.0;

      @Nonnull
      @Override
      protected SeedString<? extends SeedResource> biomeSeed(@Nonnull SeedString<? extends SeedResource> parentSeed) {
         // Appends ".TileBiome-" plus the seed name. For example, seed name "Plains" adds
         // ".TileBiome-Plains".
         return parentSeed.append(".TileBiome-" + this.getSeedName());
      }

      @Nonnull
      @Override
      protected Biome buildBiome(
         @Nonnull SeedString<? extends SeedResource> seed,
         @Nonnull WorldGenBiomeAsset.BuildContext context,
         int id,
         @Nonnull String name,
         @Nonnull BiomeInterpolation interpolation,
         @Nullable CustomBiomeGenerator customGenerator,
         @Nonnull IHeightThresholdInterpreter threshold,
         @Nonnull CoverContainer covers,
         @Nonnull LayerContainer layers,
         @Nullable PrefabContainer prefabs,
         @Nonnull TintContainer tint,
         @Nonnull EnvironmentContainer environment,
         @Nonnull WaterContainer water,
         @Nonnull FadeContainer fade,
         @Nullable NoiseProperty heightmapNoise,
         int mapColor
      ) {
         // No custom generator is passed, and `SizeModifier` is squared. For example, 2.0 becomes
         // 4.0 and 0.5 becomes 0.25.
         return new TileBiome(
            id,
            name,
            interpolation,
            threshold,
            covers,
            layers,
            prefabs,
            tint,
            environment,
            water,
            fade,
            heightmapNoise,
            this.weight,
            this.sizeModifier * this.sizeModifier,
            mapColor
         );
      }
   }

   /**
    * Fallback tint selection; its colors are weighted and picked by noise when there is more than
    * one.
    */
   public static final class TintDefaultValue {
      private static final Codec<WorldGenBiomeAsset.WeightedColorValue[]> VALUE_ARRAY_CODEC = new ArrayCodec(
         WorldGenBiomeAsset.WeightedColorValue.CODEC, WorldGenBiomeAsset.WeightedColorValue[]::new
      );
      public static final BuilderCodec<WorldGenBiomeAsset.TintDefaultValue> CODEC = BuilderCodec.builder(
            WorldGenBiomeAsset.TintDefaultValue.class, WorldGenBiomeAsset.TintDefaultValue::new
         )
         .append(
            new KeyedCodec<>("Values", WorldGenBiomeAsset.TintDefaultValue.VALUE_ARRAY_CODEC, true),
            (t, s) -> t.values = s,
            t -> t.values
         )
         .documentation("The weighted colors available to the default tint selection.")
         .add()
         .append(new KeyedCodec<>("Noise", NoiseAsset.CHILD_ASSET_CODEC), (t, s) -> t.noise = s, t -> t.noise)
         .documentation("The noise used to select among multiple Values. It is required when Values has multiple entries.")
         .add()
         .build();
      private WorldGenBiomeAsset.WeightedColorValue[] values = new WeightedColorValue[0];
      @Nullable
      private String noise;

      /**
       * Builds the color map and, when needed, the selecting noise under a two-segment seed.
       */
      @Nonnull
      TintContainer.DefaultTintContainerEntry build(@Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull WorldGenBiomeAsset.BuildContext context)
         throws WorldGenCompositionException {
         // The seed ends in ".DefaultTintContainerEntry.TintContainerEntry", so it differs from
         // that of a regular tint entry.
         SeedString<?> seed = parentSeed.append(".DefaultTintContainerEntry").append(".TintContainerEntry");
         IWeightedMap<Integer> colors = WorldGenBiomeAsset.buildColorMap(this.values);
         // A single color uses constant zero noise and may omit `Noise`; two or more colors
         // require it.
         NoiseProperty noise = this.values.length > 1
            ? WorldGenBiomeAsset.buildNoise(required(this.noise, "Tint.Default.Noise"), seed, context)
            : ConstantNoiseProperty.DEFAULT_ZERO;
         return new TintContainer.DefaultTintContainerEntry(colors, noise);
      }
   }

   /**
    * One tint selection gated by a noise mask; it shares the color and noise rules of
    * `TintDefaultValue`.
    */
   public static final class TintEntryValue implements WorldGenBiomeAsset.IndexedValue {
      private static final Codec<WorldGenBiomeAsset.WeightedColorValue[]> VALUE_ARRAY_CODEC = new ArrayCodec(
         WorldGenBiomeAsset.WeightedColorValue.CODEC, WorldGenBiomeAsset.WeightedColorValue[]::new
      );
      public static final BuilderCodec<WorldGenBiomeAsset.TintEntryValue> CODEC = BuilderCodec.builder(
            WorldGenBiomeAsset.TintEntryValue.class, WorldGenBiomeAsset.TintEntryValue::new
         )
         .append(new KeyedCodec<>("SeedIndex", BiomeValueCodecs.TRUNCATING_INTEGER, true), (t, s) -> t.seedIndex = s, t -> t.seedIndex)
         .documentation("The preserved index used to replay the legacy tint seed. Keep converted values unique and nonnegative.")
         .add()
         .append(
            new KeyedCodec<>("Values", WorldGenBiomeAsset.TintEntryValue.VALUE_ARRAY_CODEC, true),
            (t, s) -> t.values = s,
            t -> t.values
         )
         .documentation("The weighted colors available to this tint selection.")
         .add()
         .append(new KeyedCodec<>("Noise", NoiseAsset.CHILD_ASSET_CODEC), (t, s) -> t.noise = s, t -> t.noise)
         .documentation("The noise used to select among multiple Values. It is required when Values has multiple entries.")
         .add()
         .append(new KeyedCodec<>("NoiseMask", NoiseConditionValue.CODEC), (t, s) -> t.noiseMask = s, t -> t.noiseMask)
         .documentation("The optional noise condition that activates this tint selection.")
         .add()
         .build();
      int seedIndex = -1;
      private WorldGenBiomeAsset.WeightedColorValue[] values = new WeightedColorValue[0];
      @Nullable
      private String noise;
      @Nullable
      private NoiseConditionValue noiseMask;

      @Override
      public int seedIndex() {
         return this.seedIndex;
      }

      /**
       * The colors, the noise and the mask share the ".TintContainerEntry" seed; `NoiseMask` falls
       * back to the seeded default condition.
       */
      @Nonnull
      TintContainer.TintContainerEntry build(@Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull WorldGenBiomeAsset.BuildContext context)
         throws WorldGenCompositionException {
         SeedString<?> seed = parentSeed.append(".TintContainerEntry");
         IWeightedMap<Integer> colors = WorldGenBiomeAsset.buildColorMap(this.values);
         NoiseProperty noise = this.values.length > 1
            ? WorldGenBiomeAsset.buildNoise(required(this.noise, "Tint.Noise"), seed, context)
            : ConstantNoiseProperty.DEFAULT_ZERO;
         return new TintContainer.TintContainerEntry(
            colors, noise, this.noiseMask == null ? NoiseConditionValue.buildDefault(seed) : this.noiseMask.build(seed, WorldGenBiomeAsset.prefabContext(context))
         );
      }
   }

   /**
    * One water or fluid layer with noise-adjusted minimum and maximum world Y ranges and an
    * optional mask.
    */
   public static final class WaterValue implements WorldGenBiomeAsset.IndexedValue {
      public static final BuilderCodec<WorldGenBiomeAsset.WaterValue> CODEC = BuilderCodec.builder(WorldGenBiomeAsset.WaterValue.class, WorldGenBiomeAsset.WaterValue::new)
         .append(new KeyedCodec<>("SeedIndex", BiomeValueCodecs.TRUNCATING_INTEGER, true), (t, v) -> t.seedIndex = v, t -> t.seedIndex)
         .documentation("The preserved index used to replay the legacy water seed. Keep converted values unique and nonnegative.")
         .add()
         .append(new KeyedCodec<>("DirectEntry", Codec.BOOLEAN), (t, s) -> t.directEntry = s, t -> t.directEntry)
         .documentation("Whether this entry preserves the direct legacy seed path. The default is false.")
         .add()
         .append(new KeyedCodec<>("Block", Codec.STRING), (t, s) -> t.block = s, t -> t.block)
         .documentation("The block generated by this water layer.")
         .add()
         .append(new KeyedCodec<>("Fluid", Codec.STRING), (t, s) -> t.fluid = s, t -> t.fluid)
         .documentation("The fluid generated by this water layer.")
         .add()
         .append(new KeyedCodec<>("Min", BiomeValueCodecs.RANGE), (t, s) -> t.min = s, t -> t.min)
         .documentation("The minimum absolute world Y range for this water layer. The default is zero.")
         .add()
         .append(new KeyedCodec<>("MinNoise", NoiseAsset.CHILD_ASSET_CODEC), (t, s) -> t.minNoise = s, t -> t.minNoise)
         .documentation("The optional noise that modifies the minimum world Y value.")
         .add()
         .append(new KeyedCodec<>("Max", BiomeValueCodecs.RANGE, true), (t, s) -> t.max = s, t -> t.max)
         .documentation("The maximum absolute world Y range for this water layer.")
         .add()
         .append(new KeyedCodec<>("MaxNoise", NoiseAsset.CHILD_ASSET_CODEC), (t, s) -> t.maxNoise = s, t -> t.maxNoise)
         .documentation("The optional noise that modifies the maximum world Y value.")
         .add()
         .append(new KeyedCodec<>("NoiseMask", NoiseConditionValue.CODEC), (t, s) -> t.noiseMask = s, t -> t.noiseMask)
         .documentation("The optional noise condition for this water layer.")
         .add()
         .build();
      private int seedIndex = -1;
      private boolean directEntry;
      @Nullable
      private String block;
      @Nullable
      private String fluid;
      @Nullable
      private BiomeValueCodecs.RangeValue min;
      @Nullable
      private String minNoise;
      @Nullable
      private BiomeValueCodecs.RangeValue max;
      @Nullable
      private String maxNoise;
      @Nullable
      private NoiseConditionValue noiseMask;

      @Override
      public int seedIndex() {
         return this.seedIndex;
      }

      /**
       * Derives the entry seed, resolves the fluid or block id, then builds the min and max ranges
       * with their noises and the mask.
       */
      @Nonnull
      private WaterContainer.Entry build(@Nonnull SeedString<? extends SeedResource> containerSeed, @Nonnull WorldGenBiomeAsset.BuildContext context)
         throws WorldGenCompositionException {
         // Non-direct entries append "-" plus the index and then ".Entry". For example,
         // `SeedIndex` 0 gives "….WaterContainer-0.Entry"; a direct entry uses the container seed
         // as is.
         SeedString<? extends SeedResource> seed = this.directEntry
            ? containerSeed
            : containerSeed.append("-" + this.seedIndex).append(".Entry");
         int blockId = 0;
         int fluidId = 0;
         // When `Fluid` is set, it takes precedence and `Block` is not looked up; the block id
         // stays 0.
         if (this.fluid != null) {
            fluidId = Fluid.getAssetMap().getIndex(this.fluid);
            if (fluidId == Integer.MIN_VALUE) {
               throw WorldGenAssetDiagnostics.invalid("Fluid", "Fluid does not exist: " + this.fluid);
            }
         } else {
            // Reached only without `Fluid`, so an entry that sets neither key fails here.
            if (this.block == null) {
               throw WorldGenAssetDiagnostics.invalid("Water", "Water entry has no Block or Fluid");
            }

            // The block string is looked up as a plain type key, with no pattern decoding, so no
            // rotation is carried.
            blockId = BlockType.getAssetMap().getIndex(this.block);
            if (blockId == Integer.MIN_VALUE) {
               throw WorldGenAssetDiagnostics.invalid("Block", "Block does not exist: " + this.block);
            }
         }

         // An omitted `Min` becomes 0.0; `Max` has no default and must be present.
         IDoubleRange minValue = (this.min == null ? new BiomeValueCodecs.RangeValue(0.0) : this.min).build(seed);
         NoiseProperty minNoiseValue = this.minNoise == null
            ? ConstantNoiseProperty.DEFAULT_ZERO
            : WorldGenBiomeAsset.buildNoise(this.minNoise, seed, context);
         IDoubleRange maxValue = required(this.max, "Water.Max").build(seed);
         NoiseProperty maxNoiseValue = this.maxNoise == null
            ? ConstantNoiseProperty.DEFAULT_ZERO
            : WorldGenBiomeAsset.buildNoise(this.maxNoise, seed, context);
         // Without `NoiseMask`, the always-true coordinate condition is used instead of the seeded
         // default used by the other entries.
         return new WaterContainer.Entry(
            blockId,
            fluidId,
            new DoubleRangeNoiseSupplier(minValue, minNoiseValue),
            new DoubleRangeNoiseSupplier(maxValue, maxNoiseValue),
            this.noiseMask == null ? DefaultCoordinateCondition.DEFAULT_TRUE : this.noiseMask.build(seed, WorldGenBiomeAsset.prefabContext(context))
         );
      }
   }

   /**
    * One weighted tint color; `buildColorMap` parses `color` and uses `weight`.
    */
   public static final class WeightedColorValue implements WorldGenBiomeAsset.IndexedValue {
      public static final BuilderCodec<WorldGenBiomeAsset.WeightedColorValue> CODEC = BuilderCodec.builder(
            WorldGenBiomeAsset.WeightedColorValue.class, WorldGenBiomeAsset.WeightedColorValue::new
         )
         .append(new KeyedCodec<>("SeedIndex", BiomeValueCodecs.TRUNCATING_INTEGER, true), (t, s) -> t.seedIndex = s, t -> t.seedIndex)
         .documentation("The preserved index used to replay the legacy color seed. Keep converted values unique and nonnegative.")
         .add()
         .append(new KeyedCodec<>("Color", Codec.STRING, true), (t, s) -> t.color = s, t -> t.color)
         .documentation("The hexadecimal tint color selected by this entry.")
         .add()
         .append(new KeyedCodec<>("Weight", Codec.DOUBLE), (t, s) -> t.weight = s, t -> t.weight)
         .documentation("The relative selection weight of this color. The default is 1.")
         .add()
         .build();
      private int seedIndex = -1;
      /**
       * The empty default is still handed to the hex parse if `Color` is missing after decoding.
       */
      private String color = "";
      private double weight = 1.0;

      @Override
      public int seedIndex() {
         return this.seedIndex;
      }
   }

   /**
    * One weighted environment choice; `buildEnvironmentMap` resolves `name` to an asset index.
    */
   public static final class WeightedEnvironmentValue implements WorldGenBiomeAsset.IndexedValue {
      public static final BuilderCodec<WorldGenBiomeAsset.WeightedEnvironmentValue> CODEC = BuilderCodec.builder(
            WorldGenBiomeAsset.WeightedEnvironmentValue.class, WorldGenBiomeAsset.WeightedEnvironmentValue::new
         )
         .append(new KeyedCodec<>("SeedIndex", BiomeValueCodecs.TRUNCATING_INTEGER, true), (t, s) -> t.seedIndex = s, t -> t.seedIndex)
         .documentation("The preserved index used to replay the legacy environment-value seed. Keep converted values unique and nonnegative.")
         .add()
         .append(new KeyedCodec<>("Name", Codec.STRING, true), (t, s) -> t.name = s, t -> t.name)
         .documentation("The environment asset key selected by this entry.")
         .add()
         .append(new KeyedCodec<>("Weight", Codec.DOUBLE), (t, s) -> t.weight = s, t -> t.weight)
         .documentation("The relative selection weight of this environment. The default is 1.")
         .add()
         .build();
      private int seedIndex = -1;
      private String name = "";
      private double weight = 1.0;

      @Override
      public int seedIndex() {
         return this.seedIndex;
      }
   }

   /**
    * One weighted prefab reference; `PrefabValue.build` resolves `prefab` to suppliers through the
    * context.
    */
   public static final class WeightedPrefabValue implements WorldGenBiomeAsset.IndexedValue {
      public static final BuilderCodec<WorldGenBiomeAsset.WeightedPrefabValue> CODEC = BuilderCodec.builder(
            WorldGenBiomeAsset.WeightedPrefabValue.class, WorldGenBiomeAsset.WeightedPrefabValue::new
         )
         .append(new KeyedCodec<>("SeedIndex", BiomeValueCodecs.TRUNCATING_INTEGER, true), (t, s) -> t.seedIndex = s, t -> t.seedIndex)
         .documentation("The preserved index used to replay the legacy prefab seed. Keep converted values unique and nonnegative.")
         .add()
         .append(new KeyedCodec<>("Prefab", Codec.STRING, true), (t, s) -> t.prefab = s, t -> t.prefab)
         .documentation("The prefab reference or pattern resolved by this entry.")
         .add()
         .append(new KeyedCodec<>("Weight", Codec.DOUBLE), (t, s) -> t.weight = s, t -> t.weight)
         .documentation("The relative selection weight before resolved suppliers are divided. The default is 1.")
         .add()
         .build();
      private int seedIndex = -1;
      private String prefab = "";
      /**
       * Nullable so that an omitted `Weight` can be told apart: null gives each resolved supplier
       * 1.0, while an explicit value is divided among them.
       */
      @Nullable
      private Double weight;

      @Override
      public int seedIndex() {
         return this.seedIndex;
      }
   }
}
