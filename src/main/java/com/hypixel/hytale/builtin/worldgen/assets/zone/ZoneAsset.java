/*
 * Describes a world-generation zone as a decodable asset and turns it into a runtime Zone. The
 * codec fills the seed label, cave configuration name, world memberships, biome point generator
 * and discovery settings, with parent values copied in by the inheritance callbacks. The build
 * path checks that seed label and the membership view's biome lists, derives a zone seed, and then
 * builds caves, the biome pattern and unique prefabs from that one seed through a BuildContext the
 * caller supplies. The nested value classes are the smaller decoded pieces, such as blocks,
 * vectors, discovery and unique prefabs, that the zone and related worldgen assets turn into
 * runtime objects.
 */
package com.hypixel.hytale.builtin.worldgen.assets.zone;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.blockmask.BlockMask;
import com.hypixel.hytale.builtin.worldgen.assets.SeedIndexValidator;
import com.hypixel.hytale.builtin.worldgen.assets.WorldGenAssetDiagnostics;
import com.hypixel.hytale.builtin.worldgen.assets.WorldGenMembershipView;
import com.hypixel.hytale.builtin.worldgen.assets.biome.WorldGenBiomeAsset;
import com.hypixel.hytale.builtin.worldgen.assets.cave.CaveConfig;
import com.hypixel.hytale.builtin.worldgen.assets.noise.NoiseAsset;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.PointGeneratorValue;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.PrefabPatternAsset;
import com.hypixel.hytale.builtin.worldgen.biome.BiomePatternGenerator;
import com.hypixel.hytale.builtin.worldgen.biome.CustomBiome;
import com.hypixel.hytale.builtin.worldgen.biome.TileBiome;
import com.hypixel.hytale.builtin.worldgen.cave.CaveGenerator;
import com.hypixel.hytale.builtin.worldgen.container.UniquePrefabContainer;
import com.hypixel.hytale.builtin.worldgen.loader.WorldGenPrefabSupplier;
import com.hypixel.hytale.builtin.worldgen.prefab.PrefabCategory;
import com.hypixel.hytale.builtin.worldgen.prefab.unique.UniquePrefabGenerator;
import com.hypixel.hytale.builtin.worldgen.util.BlockFluidEntry;
import com.hypixel.hytale.builtin.worldgen.util.ResolvedBlockArray;
import com.hypixel.hytale.builtin.worldgen.zone.Zone;
import com.hypixel.hytale.builtin.worldgen.zone.ZoneDiscoveryConfig;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.common.map.IWeightedMap;
import com.hypixel.hytale.common.map.WeightedMap;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.procedurallib.json.SeedResource;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.procedurallib.logic.point.IPointGenerator;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.prefab.selection.mask.BlockPattern;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector2d;
import org.joml.Vector3d;

public final class ZoneAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, ZoneAsset>> {
   // Higher custom biome priority first, then lower membership rank.
   static final Comparator<BuiltCustomBiome> CUSTOM_BIOME_ORDER = (
      left,
      right
   ) -> {
      // Right is compared against left, so a higher priority sorts first: priorities 5 and 2 put
      // the priority-5 biome ahead. Only on a tie does the ascending membership rank decide, so
      // rank 0 precedes rank 1.
      int priority = Integer.compare(
         right.biome().getCustomBiomeGenerator().getPriority(), left.biome().getCustomBiomeGenerator().getPriority()
      );
      return priority != 0 ? priority : Integer.compare(left.membershipRank(), right.membershipRank());
   };
   /**
    * Decodes the Worlds key as an array of membership entries, each read by the entry's own codec.
    */
   private static final Codec<WorldMembershipValue[]> WORLD_MEMBERSHIP_ARRAY_CODEC = new ArrayCodec<>(
      WorldMembershipValue.CODEC, WorldMembershipValue[]::new
   );
   /**
    * Shared map of loaded zone assets, keyed by asset id.
    */
   public static final DefaultAssetMap<String, ZoneAsset> ASSET_MAP = new DefaultAssetMap<>();
   /**
    * The builder's id and data accessors let the asset system store the asset key in id and the
    * source metadata in data. SeedName's inherit callback reads data to compare keys, while the
    * other four fields copy the parent's value each time their callback runs.
    */
   public static final AssetBuilderCodec<String, ZoneAsset> CODEC = AssetBuilderCodec.builder(
         ZoneAsset.class, ZoneAsset::new, Codec.STRING, (config, s) -> config.id = s, config -> config.id, (config, data) -> config.data = data, config -> config.data
      )
      .appendInherited(
         new KeyedCodec<>("SeedName", Codec.STRING, true),
         (zoneAsset, s) -> zoneAsset.seedName = s,
         zoneAsset -> zoneAsset.seedName,
         (zoneAsset, parent) -> {
            // The parent's seed label is copied only when this asset's data key equals the
            // parent's id, so an asset under a different key keeps its own seed identity even when
            // it inherits from another zone.
            if (zoneAsset.data != null && Objects.equals(zoneAsset.data.getKey(), parent.getId())) {
               zoneAsset.seedName = parent.seedName;
            }
         }
      )
      .documentation(
         "The generation seed label. Preserve converted values. Omitted values inherit only for same-key overlays. Different-key assets retain their "
            + "own seed identity."
      )
      .add()
      .<String>appendInherited(
         new KeyedCodec<>("CaveConfig", Codec.STRING),
         (zoneAsset, value) -> zoneAsset.caveConfig = value,
         zoneAsset -> zoneAsset.caveConfig,
         (zoneAsset, parent) -> zoneAsset.caveConfig = parent.caveConfig
      )
      .addValidator(Validators.nonEmptyString())
      .documentation(
         "The case-sensitive cave configuration name used by this zone. Configurations are created automatically. If absent, the zone generates no caves."
      )
      .add()
      .<WorldMembershipValue[]>appendInherited(
         new KeyedCodec<>("Worlds", WORLD_MEMBERSHIP_ARRAY_CODEC),
         (zoneAsset, value) -> zoneAsset.worlds = value,
         zoneAsset -> zoneAsset.worlds,
         (zoneAsset, parent) -> zoneAsset.worlds = parent.worlds
      )
      .documentation(
         "The inherited world memberships for this zone. A membership with no color claims or unique rules is a valid dormant candidate."
      )
      .add()
      .<BiomeGeneratorValue>appendInherited(
         new KeyedCodec<>("BiomeGenerator", BiomeGeneratorValue.CODEC, true),
         (zoneAsset, value) -> zoneAsset.biomeGenerator = value,
         zoneAsset -> zoneAsset.biomeGenerator,
         (zoneAsset, parent) -> zoneAsset.biomeGenerator = parent.biomeGenerator
      )
      .documentation("The point generator used to select tile biomes.")
      .add()
      .<DiscoveryValue>appendInherited(
         new KeyedCodec<>("Discovery", DiscoveryValue.CODEC),
         (zoneAsset, value) -> zoneAsset.discovery = value,
         zoneAsset -> zoneAsset.discovery,
         (zoneAsset, parent) -> zoneAsset.discovery = parent.discovery
      )
      .documentation("The optional player-facing discovery notification for this zone.")
      .add()
      .build();
   /**
    * Used by unique-prefab building to warn about prefab categories that cannot be resolved.
    */
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   @Nullable
   private String id;
   @Nullable
   private AssetExtraInfo.Data data;
   /**
    * Starts empty, and build rejects an empty label, so a zone that never receives a SeedName
    * fails to build.
    */
   private String seedName = "";
   @Nullable
   private String caveConfig;
   /**
    * Starts as an empty array, so a zone with no Worlds entry reports zero memberships.
    */
   private WorldMembershipValue[] worlds = new WorldMembershipValue[0];
   @Nullable
   private BiomeGeneratorValue biomeGenerator;
   @Nullable
   private DiscoveryValue discovery;

   @Nonnull
   public static AssetStore<String, ZoneAsset, DefaultAssetMap<String, ZoneAsset>> getAssetStore() {
      return AssetRegistry.getAssetStore(ZoneAsset.class);
   }

   @Override
   public @Nonnull String getId() {
      // An absent id becomes an empty string, so membership lookups and biome-rule lookups by zone
      // id always get a non-null key.
      return this.id == null ? "" : this.id;
   }

   public @Nonnull String getSeedName() {
      return this.seedName;
   }

   public @Nonnull WorldMembershipValue[] getWorlds() {
      return this.worlds;
   }

   public @Nullable String getCaveConfig() {
      return this.caveConfig;
   }

   /**
    * Checks the seed label, requires at least one tile biome and rejects duplicate biome keys
    * before anything is built. Every sub-builder then receives the same derived seed, so changing
    * the seed label reseeds caves, biomes and unique prefabs together.
    */
   public @Nonnull Zone build(@Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull BuildContext context, @Nonnull WorldGenMembershipView memberships)
      throws WorldGenCompositionException {
      try {
         // Tile and custom biomes come from the membership view under this zone's id, not from a
         // field of the asset.
         WorldGenMembershipView.BiomeCollection biomes = memberships.biomes(this.getId());
         if (this.seedName.isEmpty()) {
            throw WorldGenAssetDiagnostics.invalid("SeedName", "Zone asset has no SeedName value");
         } else if (biomes.tile().isEmpty()) {
            throw WorldGenAssetDiagnostics.invalid("Biomes", "Zone asset has no tile biome references");
         } else {
            this.validateBiomeReferences(biomes);
            // With seed label Forest the zone seed is the parent seed plus ".Zone-Forest".
            SeedString<?> seed = parentSeed.append(".Zone-" + this.seedName);
            CaveGenerator builtCaves = this.buildCaves(seed, context, memberships);
            BiomePatternGenerator builtBiomes = this.buildBiomes(seed, context, biomes, memberships);
            UniquePrefabContainer builtUniquePrefabs = UniquePrefabContainerValue.build(seed, context, memberships.uniquePrefabs(this.getId()));
            // The runtime zone takes its numeric id from the context rather than from the asset
            // key.
            return new Zone(
               context.zoneId(),
               this.seedName,
               this.discovery == null ? ZoneDiscoveryConfig.DEFAULT : this.discovery.build(),
               builtCaves,
               builtBiomes,
               builtUniquePrefabs
            );
         }
      } catch (WorldGenAssetDiagnostics.InvalidValueException exception) {
         // Invalid-value errors from this zone or its nested builders are re-raised with this
         // asset's type and id attached; other composition exceptions pass through unchanged.
         throw exception.forAsset("ZoneAsset", this.id);
      }
   }

   /**
    * Returns null when no cave configuration is named, and fails when a name is given but the
    * context cannot resolve it.
    */
   private @Nullable CaveGenerator buildCaves(@Nonnull SeedString<? extends SeedResource> seed, @Nonnull BuildContext context, @Nonnull WorldGenMembershipView memberships)
      throws WorldGenCompositionException {
      if (this.caveConfig == null) {
         return null;
      } else {
         CaveConfig asset = context.resolveCaveConfig(this.caveConfig);
         if (asset == null) {
            throw WorldGenAssetDiagnostics.invalid("CaveConfig", "Cave configuration is absent from the membership snapshot: " + this.caveConfig);
         } else {
            // The cave builder gets the zone seed unchanged plus the context's unique-name tracker
            // and the membership view.
            return asset.build(seed, context, context.uniqueNames(), memberships);
         }
      }
   }

   /**
    * Tile biomes are built first into a weighted map, custom biomes next, and the point generator
    * last from its own sub-seed. The custom biomes are built only after every tile biome, so their
    * tile-name lookups see the complete tileIds map.
    */
   private @Nonnull BiomePatternGenerator buildBiomes(
      @Nonnull SeedString<? extends SeedResource> seed,
      @Nonnull BuildContext context,
      @Nonnull WorldGenMembershipView.BiomeCollection biomes,
      @Nonnull WorldGenMembershipView memberships
   ) throws WorldGenCompositionException {
      WeightedMap.Builder<TileBiome> tileBuilder = WeightedMap.builder(TileBiome.EMPTY_ARRAY);
      // Maps a tile biome's seed label to its numeric biome id. The live map is handed to each
      // biome context, so a tile biome can look up only the tile biomes built before it.
      HashMap<String, Integer> tileIds = new HashMap<>();

      for (WorldGenMembershipView.BiomeOccurrence occurrence : biomes.tile()) {
         String key = occurrence.biomeKey();
         WorldGenBiomeAsset asset = occurrence.biome();
         // Tile membership must point at a tile biome asset, or the whole zone build fails.
         if (!(asset instanceof WorldGenBiomeAsset.TileBiomeAsset)) {
            throw WorldGenAssetDiagnostics.invalid("Biomes", "Tile biome membership references a non-tile biome: " + key);
         }
         int biomeId = context.biomeId(key);
         // The cast is safe only because the instanceof check above has passed.
         TileBiome built = (TileBiome)asset.build(seed, this.biomeContext(context, biomeId, tileIds), memberships);
         // Each tile biome enters the weighted map with the weight it reports after building.
         tileBuilder.put(built, built.getWeight());
         // The id is recorded after building, so a tile biome never sees its own entry; a previous
         // value for the same seed label means two tile biomes share a label and the build stops.
         if (tileIds.put(asset.getSeedName(), biomeId) != null) {
            throw WorldGenAssetDiagnostics.invalid("Biomes.SeedName", "Duplicate tile biome SeedName: " + asset.getSeedName());
         }
      }

      IWeightedMap<TileBiome> builtTiles = tileBuilder.build();
      // Custom biomes keep their membership rank alongside them so the sort below can break
      // priority ties.
      BuiltCustomBiome[] builtCustom = new BuiltCustomBiome[biomes.custom().size()];

      for (int i = 0; i < builtCustom.length; i++) {
         WorldGenMembershipView.BiomeOccurrence occurrence = biomes.custom().get(i);
         String key = occurrence.biomeKey();
         WorldGenBiomeAsset asset = occurrence.biome();
         if (!(asset instanceof WorldGenBiomeAsset.CustomBiomeAsset)) {
            throw WorldGenAssetDiagnostics.invalid("Biomes", "Custom biome membership references a non-custom biome: " + key);
         }
         builtCustom[i] = new BuiltCustomBiome(
            (CustomBiome)asset.build(seed, this.biomeContext(context, context.biomeId(key), tileIds), memberships),
            occurrence.membershipRank()
         );
      }

      // After sorting, custom biomes with a higher generator priority come first in the array
      // passed to the pattern generator.
      Arrays.sort(builtCustom, CUSTOM_BIOME_ORDER);
      CustomBiome[] customBiomes = Arrays.stream(builtCustom).map(BuiltCustomBiome::biome).toArray(CustomBiome[]::new);
      // The point generator gets its own sub-seed, zone seed plus ".BiomePatternGenerator", so it
      // does not share a seed string with the biomes.
      SeedString<?> patternSeed = seed.append(".BiomePatternGenerator");
      // Fails with "BiomeGenerator" when the generator is missing and with
      // "BiomeGenerator.GridGenerator" when only its grid is missing.
      IPointGenerator pointGenerator = required(required(this.biomeGenerator, "BiomeGenerator").gridGenerator, "BiomeGenerator.GridGenerator")
         .build(patternSeed, context);
      return new BiomePatternGenerator(pointGenerator, builtTiles, customBiomes);
   }

   private @Nonnull WorldGenBiomeAsset requiredBiome(@Nonnull BuildContext context, @Nonnull String key) {
      WorldGenBiomeAsset asset = context.resolveBiome(key);
      if (asset == null) {
         throw WorldGenAssetDiagnostics.invalid("Biome", "Biome asset does not exist: " + key);
      } else {
         return asset;
      }
   }

   /**
    * One set spans both lists, so a key listed twice as a tile, or once as a tile and once as a
    * custom biome, is rejected.
    */
   private void validateBiomeReferences(@Nonnull WorldGenMembershipView.BiomeCollection biomes) {
      HashSet<String> keys = new HashSet<>();

      for (WorldGenMembershipView.BiomeOccurrence occurrence : biomes.tile()) {
         if (!keys.add(occurrence.biomeKey())) {
            throw WorldGenAssetDiagnostics.invalid("Biomes", "Duplicate biome reference: " + occurrence.biomeKey());
         }
      }

      for (WorldGenMembershipView.BiomeOccurrence occurrence : biomes.custom()) {
         if (!keys.add(occurrence.biomeKey())) {
            throw WorldGenAssetDiagnostics.invalid("Biomes", "Duplicate biome reference: " + occurrence.biomeKey());
         }
      }
   }

   /**
    * Wraps the zone context for a single biome: biomeId is fixed per biome, tile-name lookups read
    * the shared tileIds map, and biome rules are resolved under this zone's id.
    */
   private @Nonnull WorldGenBiomeAsset.BuildContext biomeContext(@Nonnull BuildContext context, int biomeId, @Nonnull Map<String, Integer> tileIds) {
      return new WorldGenBiomeAsset.BuildContext() {
         @Override
         public int biomeId() {
            return biomeId;
         }

         @Override
         public @Nullable BlockMask resolveBlockMask(@Nonnull String key) {
            return context.resolveBlockMask(key);
         }

         @Override
         public @Nullable NoiseAsset resolveNoise(@Nonnull String key) {
            return context.resolveNoise(key);
         }

         @Override
         public @Nullable PrefabPatternAsset resolvePrefabPattern(@Nonnull String key) {
            return context.resolvePrefabPattern(key);
         }

         @Override
         public @Nonnull WorldGenPrefabSupplier[] resolvePrefabs(@Nonnull String key) {
            return context.resolvePrefabs(key);
         }

         @Override
         public int resolveTileBiomeId(@Nonnull String name) {
            // A tile seed label not yet in the map resolves to -1 instead of failing.
            return tileIds.getOrDefault(name, -1);
         }

         @Override
         public @Nonnull int[] resolveBiomeRule(@Nonnull String rule) {
            return context.resolveBiomeRule(ZoneAsset.this.getId(), rule);
         }

         @Override
         public @Nullable PrefabCategory resolvePrefabCategory(@Nonnull String key) throws WorldGenCompositionException {
            return context.resolveCategory(key);
         }
      };
   }

   /**
    * Delegates to the shared validator, reading each entry's index through seedIndex.
    */
   static void validateSeedIndices(@Nonnull IndexedValue[] values, @Nonnull String name) {
      SeedIndexValidator.validate(values, IndexedValue::seedIndex, name);
   }

   /**
    * Builds each entry in array order; the path label for the third entry is "Blocks[2]", passed
    * with the value and its build function.
    */
   static @Nonnull ResolvedBlockArray buildResolvedBlocks(@Nonnull BlockValue[] values) {
      BlockFluidEntry[] built = new BlockFluidEntry[values.length];

      for (int i = 0; i < built.length; i++) {
         built[i] = WorldGenAssetDiagnostics.at("Blocks[" + i + "]", values[i], BlockValue::build);
      }

      return new ResolvedBlockArray(built);
   }

   /**
    * An absent key yields Integer.MIN_VALUE, the same value the asset map returns for an unknown
    * key, but only a named key that is not found raises an error.
    */
   static int resolveEnvironment(@Nullable String key) {
      if (key == null) {
         return Integer.MIN_VALUE;
      } else {
         int index = Environment.getAssetMap().getIndex(key);
         if (index == Integer.MIN_VALUE) {
            throw WorldGenAssetDiagnostics.invalid("Environment", "Environment does not exist: " + key);
         } else {
            return index;
         }
      }
   }

   /**
    * Adapts the zone context into a prefab-pattern context, forwarding lookups and exposing the
    * given block-mask cache key, which may be null.
    */
   static @Nonnull PrefabPatternAsset.BuildContext maskContext(@Nonnull BuildContext context, @Nullable String cacheKey) {
      return new PrefabPatternAsset.BuildContext() {
         @Override
         public @Nullable BlockMask resolveBlockMask(@Nonnull String key) {
            return context.resolveBlockMask(key);
         }

         @Override
         public @Nullable NoiseAsset resolveNoise(@Nonnull String key) {
            return context.resolveNoise(key);
         }

         @Override
         public @Nullable PrefabCategory resolveCategory(@Nonnull String key) throws WorldGenCompositionException {
            return context.resolveCategory(key);
         }

         @Override
         public @Nullable String blockMaskCacheKey() {
            return cacheKey;
         }
      };
   }

   /**
    * Returns the value unchanged when present; for field "BiomeGenerator" a null fails with "Zone
    * asset has no BiomeGenerator value".
    */
   static @Nonnull <T> T required(@Nullable T value, @Nonnull String field) {
      if (value == null) {
         throw WorldGenAssetDiagnostics.invalid(field, "Zone asset has no " + field + " value");
      } else {
         return value;
      }
   }

   /**
    * Decoded biome generator settings; only the grid generator is read, when buildBiomes builds
    * the point generator that selects tile cells.
    */
   public static final class BiomeGeneratorValue {
      public static final BuilderCodec<BiomeGeneratorValue> CODEC = BuilderCodec.builder(BiomeGeneratorValue.class, BiomeGeneratorValue::new)
         .append(
            new KeyedCodec<>("GridGenerator", PointGeneratorValue.CODEC, true),
            (value, grid) -> value.gridGenerator = grid,
            value -> value.gridGenerator
         )
         .documentation("The point generator that selects tile-biome cells.")
         .add()
         .build();
      @Nullable
      private PointGeneratorValue gridGenerator;
   }

   /**
    * Pairs a built custom biome with its membership rank only for the sort; the rank is dropped
    * after sorting.
    */
   record BuiltCustomBiome(CustomBiome biome, int membershipRank) {
   }

   /**
    * Decoded block and/or fluid reference; either part may be omitted, but not both.
    */
   public static final class BlockValue {
      public static final BuilderCodec<BlockValue> CODEC = BuilderCodec.builder(BlockValue.class, BlockValue::new)
         .<String>append(new KeyedCodec<>("Block", Codec.STRING), (value, block) -> value.block = block, value -> value.block)
         .documentation("The block key matched by this entry. At least Block or Fluid is required.")
         .add()
         .<String>append(new KeyedCodec<>("Fluid", Codec.STRING), (value, fluid) -> value.fluid = fluid, value -> value.fluid)
         .documentation("The fluid key matched by this entry. At least Block or Fluid is required.")
         .add()
         .build();
      @Nullable
      private String block;
      @Nullable
      private String fluid;

      /**
       * An absent part contributes zero: a fluid-only entry yields block id 0 and rotation 0 with
       * the fluid's index. The block string is decoded into a block type key and a rotation, and
       * the key is looked up in the block asset map.
       */
      private @Nonnull BlockFluidEntry build() {
         int blockId = 0;
         int rotation = 0;
         int fluidId = 0;
         if (this.block != null) {
            BlockPattern.BlockEntry key = BlockPattern.BlockEntry.decode(this.block);
            blockId = BlockType.getAssetMap().getIndex(key.blockTypeKey());
            // The code treats Integer.MIN_VALUE from the asset map as an unknown key.
            if (blockId == Integer.MIN_VALUE) {
               throw WorldGenAssetDiagnostics.invalid("Block", "Block does not exist: " + this.block);
            }
            rotation = key.rotation();
         }
         if (this.fluid != null) {
            fluidId = Fluid.getAssetMap().getIndex(this.fluid);
            if (fluidId == Integer.MIN_VALUE) {
               throw WorldGenAssetDiagnostics.invalid("Fluid", "Fluid does not exist: " + this.fluid);
            }
         }
         // Checked after both lookups, so an entry with neither part fails here with a Block
         // error.
         if (this.block == null && this.fluid == null) {
            throw WorldGenAssetDiagnostics.invalid("Block", "Block entry must have Block or Fluid");
         }
         return new BlockFluidEntry(blockId, rotation, fluidId);
      }
   }

   /**
    * Decoded discovery settings; every field stays null unless the asset sets it.
    */
   public static final class DiscoveryValue {
      public static final BuilderCodec<DiscoveryValue> CODEC = BuilderCodec.builder(DiscoveryValue.class, DiscoveryValue::new)
         .append(new KeyedCodec<>("Display", Codec.BOOLEAN), (value, v) -> value.display = v, value -> value.display)
         .documentation("Whether entering the zone displays a discovery notification. The default is false.")
         .add()
         .<String>append(new KeyedCodec<>("ZoneName", Codec.STRING), (discovery, s) -> discovery.zoneName = s, discovery -> discovery.zoneName)
         .documentation("The localized zone name shown by discovery. The default is Void.")
         .add()
         .<String>append(
            new KeyedCodec<>("SoundEventId", Codec.STRING), (discovery, s) -> discovery.soundEventId = s, discovery -> discovery.soundEventId
         )
         .documentation("The optional sound event played by zone discovery.")
         .add()
         .<String>append(new KeyedCodec<>("Icon", Codec.STRING), (discovery, s) -> discovery.icon = s, discovery -> discovery.icon)
         .documentation("The optional icon shown by zone discovery.")
         .add()
         .<Boolean>append(new KeyedCodec<>("Major", Codec.BOOLEAN), (discovery, b) -> discovery.major = b, discovery -> discovery.major)
         .documentation("Whether discovery uses the major presentation. The default is true.")
         .add()
         .<Float>append(new KeyedCodec<>("Duration", Codec.FLOAT), (discovery, v) -> discovery.duration = v, discovery -> discovery.duration)
         .documentation("The discovery display duration in seconds. The default is 4.")
         .add()
         .<Float>append(
            new KeyedCodec<>("FadeInDuration", Codec.FLOAT), (discovery, v) -> discovery.fadeInDuration = v, discovery -> discovery.fadeInDuration
         )
         .documentation("The discovery fade-in duration in seconds. The default is 1.5.")
         .add()
         .<Float>append(
            new KeyedCodec<>("FadeOutDuration", Codec.FLOAT), (discovery, v) -> discovery.fadeOutDuration = v, discovery -> discovery.fadeOutDuration
         )
         .documentation("The discovery fade-out duration in seconds. The default is 1.5.")
         .add()
         .build();
      @Nullable
      private Boolean display;
      @Nullable
      private String zoneName;
      @Nullable
      private String soundEventId;
      @Nullable
      private String icon;
      @Nullable
      private Boolean major;
      @Nullable
      private Float duration;
      @Nullable
      private Float fadeInDuration;
      @Nullable
      private Float fadeOutDuration;

      /**
       * Null fields are passed through unchanged, so filling in defaults is left to the discovery
       * config factory.
       */
      private @Nonnull ZoneDiscoveryConfig build() {
         return ZoneDiscoveryConfig.of(
            this.display,
            this.zoneName,
            this.soundEventId,
            this.icon,
            this.major,
            this.duration,
            this.fadeInDuration,
            this.fadeOutDuration
         );
      }
   }

   /**
    * World-space position in blocks, turned into a JOML vector.
    */
   public static final class Vector3Value {
      public static final BuilderCodec<Vector3Value> CODEC = BuilderCodec.builder(Vector3Value.class, Vector3Value::new)
         .append(new KeyedCodec<>("X", Codec.DOUBLE, true), (value, x) -> value.x = x, value -> value.x)
         .documentation("The world X component in blocks.")
         .add()
         .append(new KeyedCodec<>("Y", Codec.DOUBLE, true), (value, y) -> value.y = y, value -> value.y)
         .documentation("The world Y component in blocks.")
         .add()
         .append(new KeyedCodec<>("Z", Codec.DOUBLE, true), (value, z) -> value.z = z, value -> value.z)
         .documentation("The world Z component in blocks.")
         .add()
         .build();
      private double x;
      private double y;
      private double z;

      @Nonnull Vector3d build() {
         return new Vector3d(this.x, this.y, this.z);
      }
   }

   /**
    * Horizontal position in blocks; its second component holds the world Z axis even though its
    * key is Y.
    */
   public static final class Vector2Value {
      public static final BuilderCodec<Vector2Value> CODEC = BuilderCodec.builder(Vector2Value.class, Vector2Value::new)
         .append(new KeyedCodec<>("X", Codec.DOUBLE, true), (value, x) -> value.x = x, value -> value.x)
         .documentation("The horizontal X component in blocks.")
         .add()
         .append(new KeyedCodec<>("Y", Codec.DOUBLE, true), (value, y) -> value.y = y, value -> value.y)
         .documentation("The horizontal Z component in blocks.")
         .add()
         .build();
      private double x;
      private double y;

      @Nonnull Vector2d build() {
         return new Vector2d(this.x, this.y);
      }
   }

   /**
    * The lookups the zone needs beyond those of the cave context it extends. Calls such as
    * resolveBlockMask, resolveNoise, resolvePrefabs, resolveCategory and resolveBiomeRule are used
    * on it here without being declared here, so they come from the parent interface.
    */
   public interface BuildContext extends CaveConfig.BuildContext {
      /**
       * Numeric id given to the built Zone and to each unique prefab generator.
       */
      int zoneId();

      /**
       * Maps a biome key to the numeric id that the biome context reports.
       */
      int biomeId(@Nonnull String key);

      @Nullable
      WorldGenBiomeAsset resolveBiome(@Nonnull String key);

      @Nullable
      CaveConfig resolveCaveConfig(@Nonnull String name);

      @Nullable
      PrefabPatternAsset resolvePrefabPattern(@Nonnull String key);

      /**
       * Passed to the cave configuration build along with the zone seed.
       */
      @Nonnull
      CaveConfig.UniqueNameContext uniqueNames();
   }

   /**
    * Decoded entries that carry a seed index for validateSeedIndices.
    */
   interface IndexedValue {
      int seedIndex();
   }

   /**
    * Decoded unique-prefab entry that builds a generator from its weighted prefab references and
    * its required placement configuration.
    */
   public static class UniquePrefabValue implements IndexedValue {
      private static final Codec<WeightedPrefabValue[]> WEIGHTED_PREFAB_ARRAY_CODEC = new ArrayCodec<>(
         WeightedPrefabValue.CODEC, WeightedPrefabValue[]::new
      );
      public static final BuilderCodec<UniquePrefabValue> CODEC = BuilderCodec.builder(UniquePrefabValue.class, UniquePrefabValue::new)
         .append(new KeyedCodec<>("SeedIndex", Codec.INTEGER), (value, index) -> value.seedIndex = index, value -> value.seedIndex)
         .documentation("The nonnegative legacy seed index. It is honored only when ConvertedPin is true.")
         .add()
         .<String>append(new KeyedCodec<>("Name", Codec.STRING), (value, name) -> value.name = name, value -> value.name)
         .documentation("The diagnostic name of this unique-prefab entry. The default is NO_NAME_GIVEN.")
         .add()
         .<String>append(new KeyedCodec<>("Category", Codec.STRING), (value, category) -> value.category = category, value -> value.category)
         .documentation("The prefab category used for placement. The default is UNIQUE.")
         .add()
         .<WeightedPrefabValue[]>append(
            new KeyedCodec<>("Prefabs", WEIGHTED_PREFAB_ARRAY_CODEC, true), (value, prefabs) -> value.prefabs = prefabs, value -> value.prefabs
         )
         .documentation("The weighted prefab references available to this entry.")
         .add()
         .<UniquePrefabConfigurationValue>append(
            new KeyedCodec<>("Config", UniquePrefabConfigurationValue.CODEC, true), (value, config) -> value.config = config, value -> value.config
         )
         .documentation("The placement configuration for this unique-prefab entry.")
         .add()
         .build();
      @Nullable
      private Integer seedIndex;
      private String name = "NO_NAME_GIVEN";
      @Nullable
      private String category;
      private WeightedPrefabValue[] prefabs = new WeightedPrefabValue[0];
      @Nullable
      private UniquePrefabConfigurationValue config;

      @Override
      public int seedIndex() {
         // An absent index reads as -1; hasSeedIndex tells an absent index apart from a set one.
         return this.seedIndex == null ? -1 : this.seedIndex;
      }

      public boolean hasSeedIndex() {
         return this.seedIndex != null;
      }

      /**
       * The generator seed is the given seed plus ".UniquePrefabGenerator". Each prefab reference
       * may resolve to several suppliers, which share that reference's weight.
       */
      @Nonnull UniquePrefabGenerator build(@Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull BuildContext context)
         throws WorldGenCompositionException {
         SeedString<?> seed = parentSeed.append(".UniquePrefabGenerator");
         // A null or empty category keeps the UNIQUE default, and so does a name the context
         // cannot resolve, which is logged as a warning instead of failing the build.
         PrefabCategory builtCategory = PrefabCategory.UNIQUE;
         if (this.category != null && !this.category.isEmpty()) {
            PrefabCategory resolved = context.resolveCategory(this.category);
            if (resolved == null) {
               ZoneAsset.LOGGER.at(Level.WARNING).log("Could not find prefab category: %s, defaulting to None", this.category);
            } else {
               builtCategory = resolved;
            }
         }

         WeightedMap.Builder<WorldGenPrefabSupplier> prefabBuilder = WeightedMap.builder(WorldGenPrefabSupplier.EMPTY_ARRAY);

         for (WeightedPrefabValue prefab : this.prefabs) {
            WorldGenPrefabSupplier[] suppliers = context.resolvePrefabs(prefab.id);
            // A reference that resolves to no suppliers fails here rather than silently
            // contributing no weight.
            if (suppliers.length == 0) {
               throw WorldGenAssetDiagnostics.invalid("Prefab", "Prefab reference has no values: " + prefab.id);
            }
            // The entry weight is shared evenly among its resolved suppliers.
            double weight = prefab.weight / suppliers.length;
            // With weight 1.0 and four suppliers, each supplier is entered with 0.25.
            for (WorldGenPrefabSupplier supplier : suppliers) {
               prefabBuilder.put(supplier, weight);
            }
         }

         // Reached with size zero only when the Prefabs array is empty, since any reference with
         // no suppliers has already failed above.
         if (prefabBuilder.size() == 0) {
            throw WorldGenAssetDiagnostics.invalid("Unique", "Unique prefab has no prefab values");
         }
         // The placement configuration must be present and is built from the same generator seed.
         return new UniquePrefabGenerator(
            this.name, builtCategory, prefabBuilder.build(), ZoneAsset.required(this.config, "Unique prefab Config").build(seed, context), context.zoneId()
         );
      }
   }

   /**
    * A decoded prefab reference with its relative weight, divided among the suppliers it resolves
    * to.
    */
   public static final class WeightedPrefabValue {
      public static final BuilderCodec<WeightedPrefabValue> CODEC = BuilderCodec.builder(WeightedPrefabValue.class, WeightedPrefabValue::new)
         .append(new KeyedCodec<>("Prefab", Codec.STRING, true), (value, prefab) -> value.id = prefab, value -> value.id)
         .documentation("The prefab reference or pattern resolved by this entry.")
         .add()
         .<Double>append(new KeyedCodec<>("Weight", Codec.DOUBLE), (value, weight) -> value.weight = weight, value -> value.weight)
         .documentation("The relative selection weight before resolved suppliers are divided. The default is 1.")
         .add()
         .build();
      /**
       * Starts as an empty string until the Prefab key is decoded.
       */
      private String id = "";
      /**
       * Defaults to 1.0 when the Weight key is absent.
       */
      private double weight = 1.0;
   }
}
