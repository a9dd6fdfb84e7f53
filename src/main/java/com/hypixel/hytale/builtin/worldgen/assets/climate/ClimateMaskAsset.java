/*
 * Turns a climate-mask JSON asset into a runtime ClimateMaskProvider. CODEC decodes a randomizer,
 * the noise setup, a climate graph and a list of unique zones, and each of these can be inherited
 * from a parent asset. build then walks a chain of nested value classes, each with a private build
 * method that maps decoded fields to one runtime type, and resolves named noise assets through the
 * BuildContext. Element builds are wrapped with WorldGenAssetDiagnostics.at and an index label,
 * and an InvalidValueException that reaches the top build is rethrown once with this asset's id
 * attached. Field initializers supply the defaults that the codec documentation names, so omitted
 * keys keep them.
 */
package com.hypixel.hytale.builtin.worldgen.assets.climate;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.builtin.worldgen.assets.WorldGenAssetDiagnostics;
import com.hypixel.hytale.builtin.worldgen.assets.noise.NoiseAsset;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.CoordinateRandomizerValue;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.PrefabPatternAsset;
import com.hypixel.hytale.builtin.worldgen.climate.ClimateColor;
import com.hypixel.hytale.builtin.worldgen.climate.ClimateGraph;
import com.hypixel.hytale.builtin.worldgen.climate.ClimateMaskProvider;
import com.hypixel.hytale.builtin.worldgen.climate.ClimateNoise;
import com.hypixel.hytale.builtin.worldgen.climate.ClimatePoint;
import com.hypixel.hytale.builtin.worldgen.climate.ClimateSearch;
import com.hypixel.hytale.builtin.worldgen.climate.ClimateType;
import com.hypixel.hytale.builtin.worldgen.climate.DirectGrid;
import com.hypixel.hytale.builtin.worldgen.climate.UniqueClimateGenerator;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.IntegerSchema;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.procedurallib.json.SeedResource;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.procedurallib.logic.cell.GridCellDistanceFunction;
import com.hypixel.hytale.procedurallib.logic.cell.evaluator.JitterPointEvaluator;
import com.hypixel.hytale.procedurallib.logic.cell.evaluator.NormalPointEvaluator;
import com.hypixel.hytale.procedurallib.logic.cell.jitter.ConstantCellJitter;
import com.hypixel.hytale.procedurallib.property.NoiseProperty;
import com.hypixel.hytale.procedurallib.random.CoordinateRandomizer;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonInt32;
import org.bson.BsonValue;
import org.joml.Vector2i;

/**
 * A decoded asset holds only configuration; each build call creates new runtime objects from it,
 * and the asset's own fields are not changed.
 */
public final class ClimateMaskAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, ClimateMaskAsset>> {
   /**
    * Used for every integer field of a unique zone, so a JSON value written as 8.0 or 8.7 still
    * decodes, as 8 in both cases.
    */
   private static final Codec<Integer> TRUNCATING_INTEGER = new TruncatingIntegerCodec();
   /**
    * Decodes the Children array of a climate node, which allows node trees of any depth.
    */
   private static final Codec<ClimateMaskAsset.ClimateTypeValue[]> CLIMATE_TYPE_ARRAY_CODEC = new ClimateTypeArrayCodec();
   private static final Codec<ClimateMaskAsset.ClimatePointValue[]> CLIMATE_POINT_ARRAY_CODEC = new ArrayCodec<>(ClimateMaskAsset.ClimatePointValue.CODEC, ClimateMaskAsset.ClimatePointValue[]::new);
   private static final Codec<ClimateMaskAsset.UniqueZoneValue[]> UNIQUE_ZONE_ARRAY_CODEC = new ArrayCodec<>(
      ClimateMaskAsset.UniqueZoneValue.CODEC, ClimateMaskAsset.UniqueZoneValue[]::new
   );
   /**
    * Shared static map that holds every loaded asset of this type under its string id.
    */
   public static final DefaultAssetMap<String, ClimateMaskAsset> ASSET_MAP = new DefaultAssetMap<>();
   /**
    * Each appendInherited entry gets a fourth lambda that copies the parent asset's field when the
    * child does not set it. The child then holds the same object reference as the parent, not a
    * copy. The id and extra data pass through the first getter and setter pairs. Noise and Climate
    * are flagged, but build still checks both with required, so a missing value fails there with a
    * named field.
    */
   public static final AssetBuilderCodec<String, ClimateMaskAsset> CODEC = AssetBuilderCodec.builder(
         ClimateMaskAsset.class,
         ClimateMaskAsset::new,
         Codec.STRING,
         (asset, id) -> asset.id = id,
         asset -> asset.id,
         (asset, data) -> asset.data = data,
         asset -> asset.data
      )
      .appendInherited(
         new KeyedCodec<>("Randomizer", CoordinateRandomizerValue.CODEC),
         (asset, value) -> asset.randomizer = value,
         asset -> asset.randomizer,
         (asset, parent) -> asset.randomizer = parent.randomizer
      )
      .documentation("The optional coordinate displacement applied before climate sampling.")
      .add()
      .appendInherited(
         new KeyedCodec<>("Noise", ClimateMaskAsset.ClimateNoiseValue.CODEC, true),
         (asset, value) -> asset.noise = value,
         asset -> asset.noise,
         (asset, parent) -> asset.noise = parent.noise
      )
      .documentation("The continent, temperature, and intensity noise configuration.")
      .add()
      .appendInherited(
         new KeyedCodec<>("Climate", ClimateGraphValue.CODEC, true),
         (asset, value) -> asset.climate = value,
         asset -> asset.climate,
         (asset, parent) -> asset.climate = parent.climate
      )
      .documentation("The climate graph that maps sampled noise values to mask colors.")
      .add()
      .appendInherited(
         new KeyedCodec<>("UniqueZones", UNIQUE_ZONE_ARRAY_CODEC),
         (asset, value) -> asset.uniqueZones = value,
         asset -> asset.uniqueZones,
         (asset, parent) -> asset.uniqueZones = parent.uniqueZones
      )
      .documentation("The optional isolated zones placed by climate rules.")
      .add()
      .build();
   /**
    * Stays null until the codec sets it, which is why getId and forAsset handle it differently.
    */
   @Nullable
   private String id;
   @Nullable
   private AssetExtraInfo.Data data;
   @Nullable
   private CoordinateRandomizerValue randomizer;
   @Nullable
   private ClimateMaskAsset.ClimateNoiseValue noise;
   @Nullable
   private ClimateGraphValue climate;
   /**
    * Starts as an empty array, so an asset without UniqueZones builds no entries and gets
    * UniqueClimateGenerator.EMPTY.
    */
   private ClimateMaskAsset.UniqueZoneValue[] uniqueZones = new ClimateMaskAsset.UniqueZoneValue[0];

   @Nonnull
   public static AssetStore<String, ClimateMaskAsset, DefaultAssetMap<String, ClimateMaskAsset>> getAssetStore() {
      // Looks up the store registered in AssetRegistry for this class. Callers use it instead of
      // reading ASSET_MAP directly.
      return AssetRegistry.getAssetStore(ClimateMaskAsset.class);
   }

   @Nonnull
   @Override
   public String getId() {
      // Returns an empty string rather than null for an asset whose id was never decoded, so it
      // satisfies the Nonnull contract.
      return this.id == null ? "" : this.id;
   }

   /**
    * Builds the parts in order: noise, climate graph, unique zones, then the randomizer. A missing
    * Noise is reported before Climate is checked. Only InvalidValueException is caught and tagged
    * with this asset. A WorldGenCompositionException thrown while building noise passes through
    * unchanged.
    */
   @Nonnull
   public ClimateMaskProvider build(@Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull ClimateMaskAsset.BuildContext context) throws WorldGenCompositionException {
      try {
         ClimateNoise builtNoise = required(this.noise, "Noise").build(parentSeed, context);
         ClimateGraph graph = required(this.climate, "Climate").build();
         // One entry per decoded zone, kept in the same order, so index i in the error labels
         // matches the JSON array position.
         UniqueClimateGenerator.Entry[] entries = new UniqueClimateGenerator.Entry[this.uniqueZones.length];

         for (int i = 0; i < entries.length; i++) {
            // The label carries the index, so a failure in the third zone is reported under
            // UniqueZones[2].
            entries[i] = WorldGenAssetDiagnostics.at(
               "UniqueZones[" + i + "]", this.uniqueZones[i], ClimateMaskAsset.UniqueZoneValue::build
            );
         }

         // An absent randomizer becomes CoordinateRandomizer.EMPTY_RANDOMIZER. With zero zones,
         // the shared UniqueClimateGenerator.EMPTY is used instead of a new generator over an
         // empty array.
         return new ClimateMaskProvider(
            this.randomizer == null ? CoordinateRandomizer.EMPTY_RANDOMIZER : this.randomizer.build(parentSeed, context),
            builtNoise,
            graph,
            entries.length == 0 ? UniqueClimateGenerator.EMPTY : new UniqueClimateGenerator(entries)
         );
      } catch (WorldGenAssetDiagnostics.InvalidValueException exception) {
         // Passes the raw id, which can be null here, unlike getId, which would return an empty
         // string.
         throw exception.forAsset("ClimateMaskAsset", this.id);
      }
   }

   /**
    * Resolves a noise asset id through the context and builds it with the caller's seed. This is
    * shared by the continent, temperature and intensity channels.
    */
   @Nonnull
   private static NoiseProperty buildNoise(
      @Nonnull String name, @Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull ClimateMaskAsset.BuildContext context
   ) throws WorldGenCompositionException {
      NoiseAsset asset = context.resolveNoise(name);
      if (asset == null) {
         // The message includes the unresolved id so the bad reference can be found in the JSON.
         throw WorldGenAssetDiagnostics.invalid("Noise", "No Noise asset with id " + name);
      } else {
         // Passing context::resolveNoise lets the noise asset resolve its own nested noise
         // references through the same lookup.
         return asset.build(parentSeed, context::resolveNoise);
      }
   }

   /**
    * Generic null guard that returns its argument unchanged, so it can be used inline inside
    * constructor arguments. The field label can be a dotted path such as Noise.Thresholds or
    * UniqueZones.Rule.
    */
   @Nonnull
   private static <T> T required(@Nullable T value, @Nonnull String field) {
      if (value == null) {
         throw WorldGenAssetDiagnostics.invalid(field, "ClimateMask asset has no " + field + " value");
      } else {
         return value;
      }
   }

   /**
    * Declares no methods of its own. Because it is a functional interface, its single abstract
    * method comes from PrefabPatternAsset.BuildContext, and resolveNoise is called on it here.
    */
   @FunctionalInterface
   public interface BuildContext extends PrefabPatternAsset.BuildContext {
   }

   /**
    * Four optional mask colors, one per region kind, each held as a hex string until build parses
    * it.
    */
   public static final class ClimateColorValue {
      public static final BuilderCodec<ClimateMaskAsset.ClimateColorValue> CODEC = BuilderCodec.builder(
            ClimateMaskAsset.ClimateColorValue.class, ClimateMaskAsset.ClimateColorValue::new
         )
         .append(new KeyedCodec<>("Land", Codec.STRING), (value, land) -> value.land = land, value -> value.land)
         .documentation("The hexadecimal mask color for land regions.")
         .add()
         .append(new KeyedCodec<>("Shore", Codec.STRING), (value, shore) -> value.shore = shore, value -> value.shore)
         .documentation("The hexadecimal mask color for shore regions.")
         .add()
         .append(new KeyedCodec<>("Ocean", Codec.STRING), (value, ocean) -> value.ocean = ocean, value -> value.ocean)
         .documentation("The hexadecimal mask color for ocean regions.")
         .add()
         .append(
            new KeyedCodec<>("ShallowOcean", Codec.STRING),
            (value, shallow) -> value.shallowOcean = shallow,
            value -> value.shallowOcean
         )
         .documentation("The hexadecimal mask color for shallow-ocean regions.")
         .add()
         .build();
      @Nullable
      private String land;
      @Nullable
      private String shore;
      @Nullable
      private String ocean;
      @Nullable
      private String shallowOcean;

      /**
       * The parent is the already built color of the enclosing climate node, or null at the root,
       * where unset channels become -1.
       */
      @Nonnull
      private ClimateColor build(@Nullable ClimateColor parent) {
         // Each channel falls back to the parent's channel, then to -1.
         return new ClimateColor(
            color(this.land, parent == null ? -1 : parent.land),
            color(this.shore, parent == null ? -1 : parent.shore),
            color(this.ocean, parent == null ? -1 : parent.ocean),
            color(this.shallowOcean, parent == null ? -1 : parent.shallowOcean)
         );
      }

      /**
       * Removes every "#" and "0x" from the string, parses the rest as hex and keeps the low 24
       * bits. For example, "#80FF00" becomes 0x80FF00 unchanged, and any bits above 0xFFFFFF are
       * dropped. The -1 fallback is not masked, so it can never equal a parsed color, which always
       * falls in 0 to 0xFFFFFF.
       */
      private static int color(@Nullable String value, int def) {
         return value == null
            ? def
            : WorldGenAssetDiagnostics.hexInteger(value.replace("#", "").replace("0x", ""), "Color") & 16777215;
      }
   }

   /**
    * Groups the sampling grid, the region thresholds and three named noise channels into one
    * ClimateNoise.
    */
   public static final class ClimateNoiseValue {
      public static final BuilderCodec<ClimateMaskAsset.ClimateNoiseValue> CODEC = BuilderCodec.builder(
            ClimateMaskAsset.ClimateNoiseValue.class, ClimateMaskAsset.ClimateNoiseValue::new
         )
         .append(
            new KeyedCodec<>("Grid", ClimateMaskAsset.ClimateGridValue.CODEC),
            (value, grid) -> {
               // An explicit null value for Grid fails during decoding. If the key is left out,
               // grid stays null, and build later replaces it with DEFAULT_GRID.
               if (grid == null) {
                  throw new IllegalArgumentException("ClimateMask Noise.Grid must not be null");
               } else {
                  value.grid = grid;
               }
            },
            value -> value.grid
         )
         .documentation("The climate sampling grid. If absent, an unscaled direct grid with seed zero is used.")
         .add()
         .append(
            new KeyedCodec<>("Thresholds", ClimateMaskAsset.ContinentThresholdsValue.CODEC, true),
            (value, thresholds) -> value.thresholds = thresholds,
            value -> value.thresholds
         )
         .documentation("The noise thresholds separating land, islands, beaches, shallow ocean, and ocean.")
         .add()
         .append(
            new KeyedCodec<>("Continent", NoiseAsset.CHILD_ASSET_CODEC, true),
            (value, noise) -> value.continent = noise,
            value -> value.continent
         )
         .documentation("The noise asset that determines continent and ocean regions.")
         .add()
         .append(
            new KeyedCodec<>("Temperature", NoiseAsset.CHILD_ASSET_CODEC, true),
            (value, noise) -> value.temperature = noise,
            value -> value.temperature
         )
         .documentation("The noise asset that determines the climate temperature coordinate.")
         .add()
         .append(
            new KeyedCodec<>("Intensity", NoiseAsset.CHILD_ASSET_CODEC, true),
            (value, noise) -> value.intensity = noise,
            value -> value.intensity
         )
         .documentation("The noise asset that determines the climate intensity coordinate.")
         .add()
         .build();
      @Nullable
      private ClimateMaskAsset.ClimateGridValue grid;
      @Nullable
      private ClimateMaskAsset.ContinentThresholdsValue thresholds;
      /**
       * The three noise names default to empty strings, so a name that was never set still goes
       * through the context lookup in buildNoise.
       */
      private String continent = "";
      private String temperature = "";
      private String intensity = "";

      @Nonnull
      private ClimateNoise build(
         @Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull ClimateMaskAsset.BuildContext context
      ) throws WorldGenCompositionException {
         // Java evaluates arguments left to right: the grid is built first, then continent,
         // temperature and intensity are resolved. A missing Thresholds is reported only after all
         // three noise lookups succeed.
         return new ClimateNoise(
            this.grid == null ? ClimateMaskAsset.ClimateGridValue.DEFAULT_GRID : this.grid.build(parentSeed),
            ClimateMaskAsset.buildNoise(this.continent, parentSeed, context),
            ClimateMaskAsset.buildNoise(this.temperature, parentSeed, context),
            ClimateMaskAsset.buildNoise(this.intensity, parentSeed, context),
            ClimateMaskAsset.required(this.thresholds, "Noise.Thresholds").build()
         );
      }
   }

   /**
    * Describes the cell grid over which the climate is sampled. The asset form builds a jittered
    * cell grid, and the default is a plain direct grid.
    */
   public static final class ClimateGridValue {
      /**
       * Fallback grid with seed 0, scale 1.0, DirectGrid and a Euclidean evaluator without jitter.
       * It is shared by every ClimateNoiseValue that omits Grid.
       */
      private static final ClimateNoise.Grid DEFAULT_GRID = new ClimateNoise.Grid(
         0, 1.0, DirectGrid.INSTANCE, NormalPointEvaluator.EUCLIDEAN
      );
      public static final BuilderCodec<ClimateMaskAsset.ClimateGridValue> CODEC = BuilderCodec.builder(
            ClimateMaskAsset.ClimateGridValue.class, ClimateMaskAsset.ClimateGridValue::new
         )
         .append(
            new KeyedCodec<>("Seed", Codec.STRING),
            (value, seed) -> value.seed = seed,
            value -> value.seed
         )
         .documentation("The grid seed label. If absent, the parent seed is used.")
         .add()
         .append(new KeyedCodec<>("Scale", Codec.DOUBLE), (value, scale) -> value.scale = scale, value -> value.scale)
         .documentation("The coordinate scale of the climate grid. The default is 1.")
         .add()
         .append(new KeyedCodec<>("Jitter", Codec.DOUBLE), (value, jitter) -> value.jitter = jitter, value -> value.jitter)
         .documentation("The displacement of climate grid points. The default is 0.8.")
         .add()
         .build();
      @Nullable
      private String seed;
      /**
       * Defaults to 1.0 and 0.8 when Scale or Jitter is omitted.
       */
      private double scale = 1.0;
      private double jitter = 0.8;

      @Nonnull
      private ClimateNoise.Grid build(@Nonnull SeedString<? extends SeedResource> parentSeed) {
         // With no Seed label, the grid seed is parentSeed's hashCode. With a label, the seed
         // comes from materializeHash of that label under the parent seed, so two grids with
         // different labels get different seeds.
         int grid = this.seed == null
            ? parentSeed.hashCode()
            : parentSeed.materializeHash(this.seed);
         // Uses the same jitter amount on all three axes. With the default, each grid point can
         // move by the 0.8 setting in every direction.
         ConstantCellJitter jittered = new ConstantCellJitter(this.jitter, this.jitter, this.jitter);
         // Unlike DEFAULT_GRID, this uses GridCellDistanceFunction and wraps the Euclidean
         // evaluator in a JitterPointEvaluator.
         return new ClimateNoise.Grid(grid, this.scale, GridCellDistanceFunction.DISTANCE_FUNCTION, new JitterPointEvaluator(NormalPointEvaluator.EUCLIDEAN, jittered));
      }
   }

   /**
    * One point in temperature and intensity space for a climate node, with a modifier that scales
    * its influence.
    */
   public static final class ClimatePointValue {
      public static final BuilderCodec<ClimateMaskAsset.ClimatePointValue> CODEC = BuilderCodec.builder(
            ClimateMaskAsset.ClimatePointValue.class, ClimateMaskAsset.ClimatePointValue::new
         )
         .append(
            new KeyedCodec<>("Temperature", Codec.DOUBLE),
            (value, temperature) -> value.temperature = temperature,
            value -> value.temperature
         )
         .documentation("The temperature coordinate of this climate point. The default is 0.5.")
         .add()
         .append(
            new KeyedCodec<>("Intensity", Codec.DOUBLE),
            (value, intensity) -> value.intensity = intensity,
            value -> value.intensity
         )
         .documentation("The intensity coordinate of this climate point. The default is 0.5.")
         .add()
         .append(
            new KeyedCodec<>("Modifier", Codec.DOUBLE),
            (value, modifier) -> value.modifier = modifier,
            value -> value.modifier
         )
         .documentation("The influence multiplier of this climate point. The default is 1.")
         .add()
         .build();
      /**
       * An omitted point sits at the center of the space (0.5, 0.5) with unit modifier.
       */
      private double temperature = 0.5;
      private double intensity = 0.5;
      private double modifier = 1.0;

      @Nonnull
      private ClimatePoint build() {
         return new ClimatePoint(this.temperature, this.intensity, this.modifier);
      }
   }

   /**
    * A center, radius and weight along one climate axis. All three keys are flagged. If one is
    * never set, its double field is 0.0.
    */
   public static final class ClimateRangeValue {
      public static final BuilderCodec<ClimateMaskAsset.ClimateRangeValue> CODEC = BuilderCodec.builder(
            ClimateMaskAsset.ClimateRangeValue.class, ClimateMaskAsset.ClimateRangeValue::new
         )
         .append(
            new KeyedCodec<>("Target", Codec.DOUBLE, true),
            (value, target) -> value.target = target,
            value -> value.target
         )
         .documentation("The climate-space value at the center of this range.")
         .add()
         .append(new KeyedCodec<>("Radius", Codec.DOUBLE, true), (value, radius) -> value.radius = radius, value -> value.radius)
         .documentation("The accepted climate-space distance from Target.")
         .add()
         .append(new KeyedCodec<>("Weight", Codec.DOUBLE, true), (value, weight) -> value.weight = weight, value -> value.weight)
         .documentation("The influence multiplier of this climate range.")
         .add()
         .build();
      private double target;
      private double radius;
      private double weight;

      @Nonnull
      private ClimateSearch.Range build() {
         return new ClimateSearch.Range(this.target, this.radius, this.weight);
      }
   }

   /**
    * A placement rule of up to four ranges. Each omitted range is replaced by
    * ClimateSearch.Range.DEFAULT.
    */
   public static final class ClimateRuleValue {
      public static final BuilderCodec<ClimateMaskAsset.ClimateRuleValue> CODEC = BuilderCodec.builder(
            ClimateMaskAsset.ClimateRuleValue.class, ClimateMaskAsset.ClimateRuleValue::new
         )
         .append(
            new KeyedCodec<>("Continent", ClimateMaskAsset.ClimateRangeValue.CODEC),
            (value, range) -> value.continent = range,
            value -> value.continent
         )
         .documentation("The optional continent-noise target range for this rule.")
         .add()
         .append(
            new KeyedCodec<>("Temperature", ClimateMaskAsset.ClimateRangeValue.CODEC),
            (value, range) -> value.temperature = range,
            value -> value.temperature
         )
         .documentation("The optional temperature target range for this rule.")
         .add()
         .append(
            new KeyedCodec<>("Intensity", ClimateMaskAsset.ClimateRangeValue.CODEC),
            (value, range) -> value.intensity = range,
            value -> value.intensity
         )
         .documentation("The optional intensity target range for this rule.")
         .add()
         .append(
            new KeyedCodec<>("Fade", ClimateMaskAsset.ClimateRangeValue.CODEC),
            (value, range) -> value.fade = range,
            value -> value.fade
         )
         .documentation("The optional fade target range for this rule.")
         .add()
         .build();
      @Nullable
      private ClimateMaskAsset.ClimateRangeValue continent;
      @Nullable
      private ClimateMaskAsset.ClimateRangeValue temperature;
      @Nullable
      private ClimateMaskAsset.ClimateRangeValue intensity;
      @Nullable
      private ClimateMaskAsset.ClimateRangeValue fade;

      @Nonnull
      private ClimateSearch.Rule build() {
         // Argument order is continent, temperature, intensity, fade. Swapping any two would
         // silently apply a range to the wrong axis.
         return new ClimateSearch.Rule(
            range(this.continent), range(this.temperature), range(this.intensity), range(this.fade)
         );
      }

      @Nonnull
      private static ClimateSearch.Range range(@Nullable ClimateMaskAsset.ClimateRangeValue value) {
         return value == null ? ClimateSearch.Range.DEFAULT : value.build();
      }
   }

   /**
    * One node of the climate tree. It resolves its colors against its parent, converts its points,
    * then builds its children recursively below it.
    */
   public static final class ClimateTypeValue {
      public static final BuilderCodec<ClimateMaskAsset.ClimateTypeValue> CODEC = BuilderCodec.builder(
            ClimateMaskAsset.ClimateTypeValue.class, ClimateMaskAsset.ClimateTypeValue::new
         )
         .append(
            new KeyedCodec<>("Name", Codec.STRING, true),
            (value, name) -> value.name = name,
            value -> value.name
         )
         .documentation("The climate node name used for diagnostics and child paths.")
         .add()
         .append(
            new KeyedCodec<>("Color", ClimateMaskAsset.ClimateColorValue.CODEC),
            (value, color) -> value.color = color,
            value -> value.color
         )
         .documentation("The mask colors for mainland regions. Missing color channels inherit from the parent node.")
         .add()
         .append(
            new KeyedCodec<>("Island", ClimateMaskAsset.ClimateColorValue.CODEC),
            (value, island) -> value.island = island,
            value -> value.island
         )
         .documentation("The mask colors for island regions. If absent, Color is used.")
         .add()
         .append(
            new KeyedCodec<>("Points", ClimateMaskAsset.CLIMATE_POINT_ARRAY_CODEC),
            (value, points) -> value.points = points,
            value -> value.points
         )
         .documentation("The temperature and intensity points assigned to this climate node.")
         .add()
         .append(
            new KeyedCodec<>("Children", ClimateMaskAsset.CLIMATE_TYPE_ARRAY_CODEC),
            (value, children) -> value.children = children,
            value -> value.children
         )
         .documentation("The child climate nodes evaluated below this node.")
         .add()
         .build();
      /**
       * Color starts as an empty ClimateColorValue, so a node without Color inherits every channel
       * from its parent, or gets -1 at the root.
       */
      private String name = "";
      private ClimateMaskAsset.ClimateColorValue color = new ClimateMaskAsset.ClimateColorValue();
      @Nullable
      private ClimateMaskAsset.ClimateColorValue island;
      private ClimateMaskAsset.ClimatePointValue[] points = new ClimateMaskAsset.ClimatePointValue[0];
      private ClimateMaskAsset.ClimateTypeValue[] children = new ClimateMaskAsset.ClimateTypeValue[0];

      /**
       * The parent is null only for the root node. Children receive a childless copy of this node
       * as their parent.
       */
      @Nonnull
      ClimateType build(@Nullable ClimateType parent) {
         // Example: the parent's land color is 0x00FF00 and this node sets only Shore "#0000FF".
         // The result has land 0x00FF00 and shore 0x0000FF, and ocean and shallow ocean come from
         // the parent.
         ClimateColor builtColor = this.color.build(parent == null ? null : parent.color);
         // Without Island, the island colors are the same object as the mainland colors, which
         // already inherited from the parent's Color. The parent's Island colors are not consulted
         // in that case.
         ClimateColor builtIsland = this.island == null ? builtColor : this.island.build(parent == null ? null : parent.island);
         ClimatePoint[] builtPoints = new ClimatePoint[this.points.length];

         for (int i = 0; i < builtPoints.length; i++) {
            // A failing point is labelled with its index, for example Points[1].
            builtPoints[i] = WorldGenAssetDiagnostics.at(
               "Points[" + i + "]", this.points[i], ClimateMaskAsset.ClimatePointValue::build
            );
         }

         // Children inherit colors from this node, built without its own children
         ClimateType childParent = new ClimateType(this.name, builtColor, builtIsland, builtPoints, ClimateType.EMPTY_ARRAY);
         ClimateType[] builtChildren = new ClimateType[this.children.length];

         for (int i = 0; i < builtChildren.length; i++) {
            // The lambda captures childParent, which is effectively final. Each child repeats this
            // whole build, so recursion goes as deep as the JSON tree.
            builtChildren[i] = WorldGenAssetDiagnostics.at(
               "Children[" + i + "]", this.children[i], value -> value.build(childParent)
            );
         }

         // The returned node is a separate instance from childParent, built with the same values
         // plus the built children.
         return new ClimateType(this.name, builtColor, builtIsland, builtPoints, builtChildren);
      }
   }

   /**
    * Continent-noise cut points that split regions into land, islands, beaches, shallow ocean and
    * ocean. Without keys, the defaults are 0.5, 0.8, 0.05 and 0.15.
    */
   public static final class ContinentThresholdsValue {
      public static final BuilderCodec<ClimateMaskAsset.ContinentThresholdsValue> CODEC = BuilderCodec.builder(
            ClimateMaskAsset.ContinentThresholdsValue.class, ClimateMaskAsset.ContinentThresholdsValue::new
         )
         .append(new KeyedCodec<>("Land", Codec.DOUBLE), (value, land) -> value.land = land, value -> value.land)
         .documentation("The continent-noise boundary for mainland. The default is 0.5.")
         .add()
         .append(new KeyedCodec<>("Island", Codec.DOUBLE), (value, island) -> value.island = island, value -> value.island)
         .documentation("The continent-noise boundary for islands. The default is 0.8.")
         .add()
         .append(
            new KeyedCodec<>("BeachSize", Codec.DOUBLE), (value, size) -> value.beachSize = size, value -> value.beachSize
         )
         .documentation("The continent-noise width assigned to beaches. The default is 0.05.")
         .add()
         .append(
            new KeyedCodec<>("ShallowOceanSize", Codec.DOUBLE),
            (value, size) -> value.shallowOceanSize = size,
            value -> value.shallowOceanSize
         )
         .documentation("The continent-noise width assigned to shallow ocean. The default is 0.15.")
         .add()
         .build();
      private double land = 0.5;
      private double island = 0.8;
      private double beachSize = 0.05;
      private double shallowOceanSize = 0.15;

      @Nonnull
      private ClimateNoise.Thresholds build() {
         // Passes the values in the order land, island, beach size, shallow ocean size, which the
         // Thresholds constructor receives positionally.
         return new ClimateNoise.Thresholds(this.land, this.island, this.beachSize, this.shallowOceanSize);
      }
   }

   /**
    * An isolated zone that UniqueClimateGenerator places by searching for a spot that matches its
    * climate rule, within the given distances.
    */
   public static final class UniqueZoneValue {
      public static final BuilderCodec<ClimateMaskAsset.UniqueZoneValue> CODEC = BuilderCodec.builder(
            ClimateMaskAsset.UniqueZoneValue.class, ClimateMaskAsset.UniqueZoneValue::new
         )
         .append(new KeyedCodec<>("Name", Codec.STRING, true), (value, name) -> value.name = name, value -> value.name)
         .documentation("The unique-zone name used to resolve its mapped zone.")
         .add()
         .append(
            new KeyedCodec<>("Parent", Codec.STRING),
            (value, parent) -> value.parent = parent,
            value -> value.parent
         )
         .documentation("The optional parent climate name that limits placement.")
         .add()
         .append(
            new KeyedCodec<>("Color", Codec.STRING, true),
            (value, color) -> value.color = color,
            value -> value.color
         )
         .documentation("The hexadecimal mask color emitted for this unique zone.")
         .add()
         .append(new KeyedCodec<>("Radius", ClimateMaskAsset.TRUNCATING_INTEGER), (value, radius) -> value.radius = radius, value -> value.radius)
         .documentation("The unique-zone radius in horizontal blocks. The default is 8.")
         .add()
         .append(new KeyedCodec<>("OriginX", ClimateMaskAsset.TRUNCATING_INTEGER), (value, x) -> value.originX = x, value -> value.originX)
         .documentation("The X offset from the generated zone center, in blocks. The default is 8.")
         .add()
         .append(new KeyedCodec<>("OriginY", ClimateMaskAsset.TRUNCATING_INTEGER), (value, y) -> value.originY = y, value -> value.originY)
         .documentation("The Z offset from the generated zone center, in blocks. The default is 8.")
         .add()
         .append(
            new KeyedCodec<>("MinDistance", ClimateMaskAsset.TRUNCATING_INTEGER),
            (value, distance) -> value.minDistance = distance,
            value -> value.minDistance
         )
         .documentation("The minimum horizontal distance between generated centers, in blocks. The default is 100.")
         .add()
         .append(
            new KeyedCodec<>("Distance", ClimateMaskAsset.TRUNCATING_INTEGER),
            (value, distance) -> value.distance = distance,
            value -> value.distance
         )
         .documentation("The maximum search distance for generated centers, in blocks. The default is 5000.")
         .add()
         .append(
            new KeyedCodec<>("Rule", ClimateMaskAsset.ClimateRuleValue.CODEC, true),
            (value, rule) -> value.rule = rule,
            value -> value.rule
         )
         .documentation("The climate-space rule controlling unique-zone placement.")
         .add()
         .build();
      /**
       * Parent defaults to an empty string rather than null, and that empty string is passed into
       * the Entry as is.
       */
      private String name = "";
      private String parent = "";
      private String color = "";
      /**
       * Radius, origin and distances are in blocks. The defaults are radius 8, origin (8, 8),
       * minimum spacing 100 and search distance 5000.
       */
      private int radius = 8;
      private int originX = 8;
      /**
       * Despite its name, this value is documented as the Z offset and becomes the second
       * component of the origin vector.
       */
      private int originY = 8;
      private int minDistance = 100;
      private int distance = 5000;
      @Nullable
      private ClimateMaskAsset.ClimateRuleValue rule;

      @Nonnull
      private UniqueClimateGenerator.Entry build() {
         // The color is parsed like ClimateColorValue.color, but with no fallback, so a bad or
         // empty string fails here. Arguments are evaluated left to right, so a color error is
         // reported before a missing Rule.
         return new UniqueClimateGenerator.Entry(
            this.name,
            this.parent,
            WorldGenAssetDiagnostics.hexInteger(this.color.replace("#", "").replace("0x", ""), "Color") & 16777215,
            this.radius,
            new Vector2i(this.originX, this.originY),
            this.minDistance,
            this.distance,
            ClimateMaskAsset.required(this.rule, "UniqueZones.Rule").build()
         );
      }
   }

   // Decodes any BSON number, truncating fractional values to an int
   private static final class TruncatingIntegerCodec implements Codec<Integer> {
      @Override
      public Integer decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
         // Throws if the value is not a BSON number. A double is truncated toward zero, so 8.9
         // becomes 8 and -2.5 becomes -2.
         return bsonValue.asNumber().intValue();
      }

      @Nonnull
      @Override
      public BsonValue encode(@Nonnull Integer integer, @Nonnull ExtraInfo extraInfo) {
         // Always writes an Int32, so a decoded 8.9 is encoded back as 8.
         return new BsonInt32(integer);
      }

      @Nonnull
      @Override
      public Schema toSchema(@Nonnull SchemaContext context) {
         // Advertises an integer schema, even though decode also accepts fractional numbers.
         return new IntegerSchema();
      }
   }
}
