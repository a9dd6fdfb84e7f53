/*
 * Defines a world-generation cave type that is read from JSON through an inherited-field codec,
 * stored in a shared asset map, and turned into a runtime CaveType by build. build first checks
 * the required strings. It then derives one seed from the generator seed and the quoted seed name,
 * and builds every part from that seed and the caller's build context: entry points, the entry
 * node tree, angle and depth ranges, biome and block masks, placement conditions, fluid,
 * environment and maximum size. Optional fields fall back to fixed defaults. Validation errors
 * raised anywhere during the build are rethrown tagged with this asset's id. The two nested value
 * types decode the BiomeMask and FluidLevel sub-objects.
 */
package com.hypixel.hytale.builtin.worldgen.assets.cave;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetKeyValidator;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.blockmask.BlockMask;
import com.hypixel.hytale.builtin.worldgen.assets.WorldGenAssetDiagnostics;
import com.hypixel.hytale.builtin.worldgen.assets.blockmask.BlockMaskResolver;
import com.hypixel.hytale.builtin.worldgen.assets.noise.NoiseAsset;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.HeightThresholdValue;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.NoiseConditionValue;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.PointGeneratorValue;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.PrefabPatternAsset;
import com.hypixel.hytale.builtin.worldgen.cave.CaveBiomeMaskFlags;
import com.hypixel.hytale.builtin.worldgen.cave.CaveNodeType;
import com.hypixel.hytale.builtin.worldgen.cave.CaveType;
import com.hypixel.hytale.builtin.worldgen.prefab.PrefabCategory;
import com.hypixel.hytale.builtin.worldgen.util.ConstantNoiseProperty;
import com.hypixel.hytale.builtin.worldgen.util.condition.BlockMaskCondition;
import com.hypixel.hytale.builtin.worldgen.util.condition.HashSetIntCondition;
import com.hypixel.hytale.builtin.worldgen.util.condition.flag.CompositeInt2Flags;
import com.hypixel.hytale.builtin.worldgen.util.condition.flag.FlagOperator;
import com.hypixel.hytale.builtin.worldgen.util.condition.flag.Int2FlagsCondition;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.procedurallib.condition.ConstantIntCondition;
import com.hypixel.hytale.procedurallib.condition.DefaultCoordinateCondition;
import com.hypixel.hytale.procedurallib.condition.HeightThresholdCoordinateCondition;
import com.hypixel.hytale.procedurallib.condition.ICoordinateCondition;
import com.hypixel.hytale.procedurallib.condition.IHeightThresholdInterpreter;
import com.hypixel.hytale.procedurallib.condition.IIntCondition;
import com.hypixel.hytale.procedurallib.json.SeedResource;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.procedurallib.logic.point.IPointGenerator;
import com.hypixel.hytale.procedurallib.property.NoiseProperty;
import com.hypixel.hytale.procedurallib.supplier.IDoubleRange;
import com.hypixel.hytale.procedurallib.supplier.IFloatRange;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class CaveTypeAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, CaveTypeAsset>> {

   /**
    * Decodes the CaveConfigs JSON array element by element with the membership codec, producing a
    * typed array.
    */
   private static final Codec<CaveConfigMembership[]> CAVE_CONFIG_ARRAY_CODEC = new ArrayCodec<>(CaveConfigMembership.CODEC,
      CaveConfigMembership[]::new
   );
   /**
    * Checks that a string is a key in the CaveNodeAsset store; it is attached to the Entry field
    * as a late validator.
    */
   private static final AssetKeyValidator<String> NODE_VALIDATOR = new AssetKeyValidator<>(CaveNodeAsset::getAssetStore);
   /**
    * Shared map that holds every loaded cave type by its string key.
    */
   public static final DefaultAssetMap<String, CaveTypeAsset> ASSET_MAP = new DefaultAssetMap<>();
   /**
    * Every field uses appendInherited, so a child asset that omits a key copies the parent's value
    * through the fourth lambda. The builder's own accessors set and read the asset id and extra
    * data.
    */
   public static final AssetBuilderCodec<String, CaveTypeAsset> CODEC = AssetBuilderCodec.builder(
         CaveTypeAsset.class, CaveTypeAsset::new, Codec.STRING, (configuration, id) -> configuration.id = id, configuration -> configuration.id, (o, data) -> o.data = data, o -> o.data
      )
      .appendInherited(
         new KeyedCodec<>("CaveConfigs", CAVE_CONFIG_ARRAY_CODEC),
         (configuration, caveConfigs) -> configuration.caveConfigs = caveConfigs,
         configuration -> configuration.caveConfigs,
         (configuration, parent) -> configuration.caveConfigs = parent.caveConfigs
      )
      .documentation("The inherited cave configuration memberships for this cave type. An empty array attaches it to no configurations.")
      .add()
      .<String>appendInherited(
         new KeyedCodec<>("Name", Codec.STRING, true), (configuration, name) -> configuration.name = name, configuration -> configuration.name, (configuration, parent) -> {
            configuration.name = parent.name;
         }
      )
      .documentation("The runtime and diagnostic name of this cave type.")
      .add()
      .<String>appendInherited(
         new KeyedCodec<>("SeedName", Codec.STRING, true),
         (configuration, seedName) -> configuration.seedName = seedName,
         configuration -> configuration.seedName,
         (configuration, parent) -> configuration.seedName = parent.seedName
      )
      .documentation(
         "The unquoted cave seed name. The build adds JSON string quotes and escapes for converted and native types. Preserve this value after renaming."
      )
      .add()
      .<String>appendInherited(
         new KeyedCodec<>("Entry", Codec.STRING, true), (configuration, entry) -> configuration.entry = entry, configuration -> configuration.entry, (configuration, parent) -> {
            configuration.entry = parent.entry;
         }
      )
      .documentation("The CaveNode asset key used as this cave type's entry node.")
      .addValidatorLate(() -> NODE_VALIDATOR.late())
      .add()
      .appendInherited(
         new KeyedCodec<>("EntryPoints", PointGeneratorValue.CODEC, true),
         (configuration, entry) -> configuration.entryPoints = entry,
         configuration -> configuration.entryPoints,
         (configuration, parent) -> configuration.entryPoints = parent.entryPoints
      )
      .documentation("The point generator that supplies cave entrance locations.")
      .add()
      .appendInherited(
         new KeyedCodec<>("Yaw", CaveValueCodecs.RANGE), (configuration, value) -> configuration.yaw = value, configuration -> configuration.yaw, (configuration, parent) -> {
            configuration.yaw = parent.yaw;
         }
      )
      .documentation("The random entrance yaw in degrees. The default range is -180 through 180.")
      .add()
      .appendInherited(
         new KeyedCodec<>("Pitch", CaveValueCodecs.RANGE), (configuration, value) -> configuration.pitch = value, configuration -> configuration.pitch, (configuration, parent) -> {
            configuration.pitch = parent.pitch;
         }
      )
      .documentation("The random entrance pitch in degrees. The default is -15.")
      .add()
      .appendInherited(
         new KeyedCodec<>("Depth", CaveValueCodecs.RANGE), (configuration, value) -> configuration.depth = value, configuration -> configuration.depth, (configuration, parent) -> {
            configuration.depth = parent.depth;
         }
      )
      .documentation("The random entrance depth below the sampled surface, in blocks. The default is 80.")
      .add()
      .appendInherited(
         new KeyedCodec<>("HeightRadiusFactor", PrefabPatternAsset.HEIGHT_THRESHOLD_CODEC, true),
         (configuration, value) -> configuration.heightRadiusFactor = value,
         configuration -> configuration.heightRadiusFactor,
         (configuration, parent) -> configuration.heightRadiusFactor = parent.heightRadiusFactor
      )
      .documentation("The surface-height profile that scales cave radii.")
      .add()
      .appendInherited(
         new KeyedCodec<>("BiomeMask", CaveBiomeMaskValue.CODEC),
         (configuration, value) -> configuration.biomeMask = value,
         configuration -> configuration.biomeMask,
         (configuration, parent) -> configuration.biomeMask = parent.biomeMask
      )
      .documentation("The optional biome rules controlling cave carving and population.")
      .add()
      .appendInherited(
         new KeyedCodec<>("BlockMask", BlockMask.CHILD_ASSET_CODEC),
         (configuration, value) -> configuration.blockMask = value,
         configuration -> configuration.blockMask,
         (configuration, parent) -> configuration.blockMask = parent.blockMask
      )
      .documentation("The optional Replacement block mask key or inline asset used for cave carving.")
      .add()
      .appendInherited(
         new KeyedCodec<>("BlockMaskCacheKey", Codec.STRING),
         (configuration, key) -> configuration.blockMaskCacheKey = key,
         configuration -> configuration.blockMaskCacheKey,
         (configuration, parent) -> configuration.blockMaskCacheKey = parent.blockMaskCacheKey
      )
      .documentation("The optional cache key shared by equivalent cave block masks.")
      .add()
      .appendInherited(
         new KeyedCodec<>("NoiseMask", NoiseConditionValue.CODEC),
         (configuration, value) -> configuration.noiseMask = value,
         configuration -> configuration.noiseMask,
         (configuration, parent) -> configuration.noiseMask = parent.noiseMask
      )
      .documentation("The optional noise condition for cave entrance placement.")
      .add()
      .appendInherited(
         new KeyedCodec<>("HeightThreshold", PrefabPatternAsset.HEIGHT_THRESHOLD_CODEC),
         (configuration, value) -> configuration.heightThreshold = value,
         configuration -> configuration.heightThreshold,
         (configuration, parent) -> configuration.heightThreshold = parent.heightThreshold
      )
      .documentation("The optional world-height condition for cave entrance placement.")
      .add()
      .appendInherited(
         new KeyedCodec<>("FixedEntryHeight", CaveValueCodecs.RANGE),
         (configuration, value) -> configuration.fixedEntryHeight = value,
         configuration -> configuration.fixedEntryHeight,
         (configuration, parent) -> configuration.fixedEntryHeight = parent.fixedEntryHeight
      )
      .documentation("The optional absolute world Y range used for cave entrances.")
      .add()
      .appendInherited(
         new KeyedCodec<>("FixedEntryHeightNoise", NoiseAsset.CHILD_ASSET_CODEC),
         (configuration, noise) -> configuration.fixedEntryHeightNoise = noise,
         configuration -> configuration.fixedEntryHeightNoise,
         (configuration, parent) -> configuration.fixedEntryHeightNoise = parent.fixedEntryHeightNoise
      )
      .documentation("The optional noise that modifies FixedEntryHeight.")
      .add()
      .appendInherited(
         new KeyedCodec<>("FluidLevel", CaveTypeAsset.FluidLevelValue.CODEC),
         (configuration, value) -> configuration.fluidLevel = value,
         configuration -> configuration.fluidLevel,
         (configuration, parent) -> configuration.fluidLevel = parent.fluidLevel
      )
      .documentation("The optional block or fluid filled at or below a fixed world Y level.")
      .add()
      .appendInherited(
         new KeyedCodec<>("Environment", Codec.STRING),
         (configuration, environment) -> configuration.environment = environment,
         configuration -> configuration.environment,
         (configuration, parent) -> configuration.environment = parent.environment
      )
      .documentation("The optional environment key assigned inside this cave type.")
      .add()
      .appendInherited(
         new KeyedCodec<>("SurfaceLimited", Codec.BOOLEAN),
         (configuration, limited) -> configuration.surfaceLimited = limited,
         configuration -> configuration.surfaceLimited,
         (configuration, parent) -> configuration.surfaceLimited = parent.surfaceLimited
      )
      .documentation("Whether cave growth is limited by the terrain surface. The default is true.")
      .add()
      .appendInherited(
         new KeyedCodec<>("Submerge", Codec.BOOLEAN),
         (configuration, submerge) -> configuration.submerge = submerge,
         configuration -> configuration.submerge,
         (configuration, parent) -> configuration.submerge = parent.submerge
      )
      .documentation("Whether cave prefab blocks become fluid-fillable by water population. The default is false.")
      .add()
      .<Long>appendInherited(
         new KeyedCodec<>("MaximumSize", CaveValueCodecs.TRUNCATING_LONG),
         (configuration, maximumSize) -> configuration.maximumSize = maximumSize,
         configuration -> configuration.maximumSize,
         (configuration, parent) -> configuration.maximumSize = parent.maximumSize
      )
      .documentation("The maximum cave extent in blocks. The default is the floored entry-point interval.")
      .add()
      .build();
   @Nullable
   private String id;
   @Nullable
   private AssetExtraInfo.Data data;
   /**
    * Starts empty, so an asset without CaveConfigs, and with no parent supplying them, belongs to
    * no configuration.
    */
   private CaveConfigMembership[] caveConfigs = new CaveConfigMembership[0];
   /**
    * Name, SeedName and Entry start as empty strings, and build treats an empty string as a
    * missing value.
    */
   private String name = "";
   private String seedName = "";
   private String entry = "";
   /**
    * The fields from here on stay null when absent; build either rejects a null value through
    * required or replaces it with a fixed default.
    */
   @Nullable
   private PointGeneratorValue entryPoints;
   @Nullable
   private CaveValueCodecs.RangeValue yaw;
   @Nullable
   private CaveValueCodecs.RangeValue pitch;
   @Nullable
   private CaveValueCodecs.RangeValue depth;
   @Nullable
   private HeightThresholdValue heightRadiusFactor;
   @Nullable
   private CaveTypeAsset.CaveBiomeMaskValue biomeMask;
   @Nullable
   private String blockMask;
   @Nullable
   private String blockMaskCacheKey;
   @Nullable
   private NoiseConditionValue noiseMask;
   @Nullable
   private HeightThresholdValue heightThreshold;
   @Nullable
   private CaveValueCodecs.RangeValue fixedEntryHeight;
   @Nullable
   private String fixedEntryHeightNoise;
   @Nullable
   private CaveTypeAsset.FluidLevelValue fluidLevel;
   @Nullable
   private String environment;
   /**
    * Starts true, so caves are surface limited unless an asset or its parent sets false.
    */
   private boolean surfaceLimited = true;
   private boolean submerge;
   /**
    * When null, build derives the size from the entry-point interval instead.
    */
   @Nullable
   private Long maximumSize;

   @Nonnull
   public static AssetStore<String, CaveTypeAsset, DefaultAssetMap<String, CaveTypeAsset>> getAssetStore() {
      return AssetRegistry.getAssetStore(CaveTypeAsset.class);
   }

   @Nonnull
   @Override
   public String getId() {
      // Returns an empty string rather than null when the codec has not yet assigned an id.
      return this.id == null ? "" : this.id;
   }

   @Nonnull
   public CaveConfigMembership[] getCaveConfigs() {
      // Returns a shallow copy of the array, so callers can reorder or replace entries without
      // changing this asset's memberships.
      return (CaveConfigMembership[])this.caveConfigs.clone();
   }

   /**
    * Both overloads delegate to CaveNodeAsset, starting the search from the Entry key; one
    * resolves nodes through the build context and the other through a plain lookup function.
    */
   @Nullable
   String findAnonymousNode(@Nonnull CaveConfig.BuildContext context) {
      return CaveNodeAsset.findAnonymousNode(this.entry, context);
   }

   @Nullable
   String findAnonymousNode(@Nonnull Function<String, CaveNodeAsset> resolver) {
      return CaveNodeAsset.findAnonymousNode(this.entry, resolver);
   }

   /**
    * Builds the runtime cave type. Missing required values and unresolvable references surface as
    * InvalidValueException, which is rethrown with this asset's type and id attached. Every
    * sub-part is seeded from the same derived seed, so changing SeedName changes all of them.
    */
   @Nonnull
   CaveType build(
      @Nonnull SeedString<? extends SeedResource> generatorSeed,
      @Nonnull CaveConfig.BuildContext context,
      @Nonnull CaveConfig.UniqueNameContext names
   ) throws WorldGenCompositionException {
      try {
         // The checks run in this order, so only the first missing value among Name, SeedName and
         // Entry is reported.
         if (this.name.isEmpty()) {
            throw WorldGenAssetDiagnostics.invalid("Name", "Cave type has no Name value");
         } else if (this.seedName.isEmpty()) {
            throw WorldGenAssetDiagnostics.invalid("SeedName", "Cave type has no SeedName value");
         } else if (this.entry.isEmpty()) {
            throw WorldGenAssetDiagnostics.invalid("Entry", "Cave type has no Entry value");
         } else {
            // The seed name is appended as a quoted JSON literal. For example, SeedName Main
            // appends -"Main" and then .CaveType to the generator seed.
            SeedString<?> seed = generatorSeed.append("-" + jsonString(this.seedName)).append(".CaveType");
            // EntryPoints is mandatory, and its generator's interval is reused below to set the
            // default maximum size.
            IPointGenerator points = required(this.entryPoints, "EntryPoints").build(seed, context);
            // A BuildSession shares the seed, context and unique-name context while it builds the
            // node graph reachable from the Entry key.
            CaveNodeType entryNode = new CaveNodeAsset.BuildSession(seed, context, names).buildEntry(this.entry);
            // Degrees are converted to radians, and the range defaults to -180 through 180 when
            // Yaw is absent. For example, 90 degrees becomes about 1.5708.
            IFloatRange builtYaw = range(this.yaw).buildFloat(seed, -180.0F, 180.0F, value -> value * (float) (Math.PI / 180.0));
            // The default gives both bounds -15 degrees, a fixed pitch of about -0.2618 radians.
            IFloatRange builtPitch = range(this.pitch).buildFloat(seed, -15.0F, -15.0F, value -> value * (float) (Math.PI / 180.0));
            // Depth stays in blocks with no conversion, and defaults to exactly 80 when absent.
            IFloatRange builtDepth = range(this.depth).buildFloat(seed, 80.0F, 80.0F, value -> value);
            IHeightThresholdInterpreter heightFactors = required(this.heightRadiusFactor, "HeightRadiusFactor").build(seed, context);
            // Without a BiomeMask every biome is allowed for both carving and population.
            Int2FlagsCondition builtBiomeMask = this.biomeMask == null ? CaveBiomeMaskFlags.DEFAULT_ALLOW : this.biomeMask.build(seed, context);
            // The block mask key is resolved as a Replacement mask through a context that also
            // carries BlockMaskCacheKey.
            BlockMaskCondition builtBlockMask = this.blockMask == null
               ? BlockMaskCondition.DEFAULT_TRUE
               : BlockMaskResolver.replacement(this.blockMask, seed, maskContext(context, this.blockMaskCacheKey));
            // An absent NoiseMask still gets a seeded default condition from NoiseConditionValue,
            // rather than a constant.
            ICoordinateCondition builtMapCondition = this.noiseMask == null ? NoiseConditionValue.buildDefault(seed) : this.noiseMask.build(seed, context);
            ICoordinateCondition builtHeightCondition = this.heightThreshold == null
               ? DefaultCoordinateCondition.DEFAULT_TRUE
               : new HeightThresholdCoordinateCondition(this.heightThreshold.build(seed, context));
            // Unlike the other optional parts, an absent FixedEntryHeight stays null and is passed
            // to CaveType as null.
            IDoubleRange builtFixedHeight = this.fixedEntryHeight == null ? null : this.fixedEntryHeight.build(seed, 0.0, 0.0);
            // An absent noise contributes a constant zero, so it leaves FixedEntryHeight
            // unchanged.
            NoiseProperty builtFixedNoise = this.fixedEntryHeightNoise == null
               ? ConstantNoiseProperty.DEFAULT_ZERO
               : buildNoise(this.fixedEntryHeightNoise, seed, context);
            CaveType.FluidLevel builtFluid = this.fluidLevel == null ? CaveType.FluidLevel.EMPTY : this.fluidLevel.build();
            // Integer.MIN_VALUE means that no environment is assigned.
            int builtEnvironment = resolveEnvironment(this.environment);
            // The default size is the entry-point interval rounded down. For example, an interval
            // of 37.6 gives 37.0, while an explicit MaximumSize of 120 gives 120.0.
            double builtMaximumSize = this.maximumSize == null ? (double)MathUtil.fastFloor(points.getInterval()) : (double)this.maximumSize;
            return new CaveType(
               this.name,
               entryNode,
               builtYaw,
               builtPitch,
               builtDepth,
               heightFactors,
               points,
               builtBiomeMask,
               builtBlockMask,
               builtMapCondition,
               builtHeightCondition,
               builtFixedHeight,
               builtFixedNoise,
               builtFluid,
               builtEnvironment,
               this.surfaceLimited,
               this.submerge,
               builtMaximumSize
            );
         }
      } catch (WorldGenAssetDiagnostics.InvalidValueException exception) {
         // Adds the asset type and id to the error, so the diagnostic names the cave type that
         // failed.
         throw exception.forAsset("CaveTypeAsset", this.id);
      }
   }

   /**
    * Builds a seed name from a fixed prefix followed by two length-prefixed parts. For example,
    * the key deep yields the prefix followed by [9:cave-type][4:deep].
    */
   @Nonnull
   static String nativeSeedName(@Nonnull String caveTypeKey) {
      return "wgext-v1" + lengthPrefix("cave-type") + lengthPrefix(caveTypeKey);
   }

   @Nonnull
   private static String lengthPrefix(@Nonnull String value) {
      // The prefix counts UTF-8 bytes, not characters, so a single é produces [2:é].
      return "[" + value.getBytes(StandardCharsets.UTF_8).length + ":" + value + "]";
   }

   // Quotes and escapes the value as a JSON string literal.
   @Nonnull
   private static String jsonString(@Nonnull String value) {
      // The initial capacity leaves room for the two surrounding quotes; escapes simply grow the
      // builder.
      StringBuilder builder = new StringBuilder(value.length() + 2).append('"');

      for (int i = 0; i < value.length(); i++) {
         char character = value.charAt(i);
         switch (character) {
            case '\b':
               builder.append("\\b");
               break;
            case '\t':
               builder.append("\\t");
               break;
            case '\n':
               builder.append("\\n");
               break;
            case '\f':
               builder.append("\\f");
               break;
            case '\r':
               builder.append("\\r");
               break;
            case '"':
               builder.append("\\\"");
               break;
            case '\\':
               builder.append("\\\\");
               break;
            default:
               if (character < ' ') {
                  builder.append(String.format("\\u%04x", (int)character));
               } else {
                  builder.append(character);
               }
         }
      }

      return builder.append('"').toString();
   }

   /**
    * Turns a list of biome rules into an int condition over biome ids for the current zone. An
    * absent or empty list allows every biome.
    */
   @Nonnull
   private static IIntCondition buildBiomeMask(
      @Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull CaveConfig.BuildContext context, @Nonnull String name, @Nullable String[] rules
   ) {
      if (rules == null) {
         return ConstantIntCondition.DEFAULT_TRUE;
      } else if (rules.length == 0) {
         return ConstantIntCondition.DEFAULT_TRUE;
      } else {
         IntOpenHashSet ids = new IntOpenHashSet();

         for (String rule : rules) {
            // Each rule is resolved against the current zone, and a rule that matches no biome at
            // all is an error rather than being skipped.
            int[] resolved = context.resolveBiomeRule(context.zoneKey(), rule);
            if (resolved.length == 0) {
               throw WorldGenAssetDiagnostics.invalid("BiomeMask", "Biome rule does not match any biome: " + rule);
            }

            for (int id : resolved) {
               // Negative ids are skipped. Duplicates collapse in the set, and if every id was
               // negative the result falls back to allowing all biomes.
               if (id >= 0) {
                  ids.add(id);
               }
            }
         }

         return ids.isEmpty() ? ConstantIntCondition.DEFAULT_TRUE : new HashSetIntCondition(ids);
      }
   }

   @Nonnull
   private static NoiseProperty buildNoise(
      @Nonnull String key, @Nonnull SeedString<? extends SeedResource> seed, @Nonnull CaveConfig.BuildContext context
   ) throws WorldGenCompositionException {
      // The noise key is looked up first, and a missing asset is reported under the Noise field.
      // The asset then builds with the context's resolver, so it can reference other noise assets.
      NoiseAsset asset = context.resolveNoise(key);
      if (asset == null) {
         throw WorldGenAssetDiagnostics.invalid("Noise", "Noise asset does not exist: " + key);
      } else {
         return asset.build(seed, context::resolveNoise);
      }
   }

   /**
    * Maps an environment key to its index in the Environment asset map. An absent key returns the
    * no-environment value, and an unknown key is an error.
    */
   private static int resolveEnvironment(@Nullable String key) {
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

   @Nonnull
   private static CaveValueCodecs.RangeValue range(@Nullable CaveValueCodecs.RangeValue value) {
      // An absent range becomes a value with empty arrays, so buildFloat falls back to the
      // defaults each caller passes in.
      return value == null ? new CaveValueCodecs.RangeValue(new double[0], new double[0], false) : value;
   }

   @Nonnull
   private static PrefabPatternAsset.BuildContext maskContext(@Nonnull CaveConfig.BuildContext context, @Nullable String cacheKey) {
      // Adapts the cave build context to the prefab-pattern context that BlockMaskResolver
      // expects. It forwards mask, noise and category lookups and adds the cave type's block mask
      // cache key.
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
            return context.resolveCategory(id);
         }

         @Nullable
         @Override
         public String blockMaskCacheKey() {
            return cacheKey;
         }
      };
   }

   @Nonnull
   private static <T> T required(@Nullable T value, @Nonnull String field) {
      if (value == null) {
         throw WorldGenAssetDiagnostics.invalid(field, "Cave type has no " + field + " value");
      } else {
         return value;
      }
   }

   /**
    * Holds the Generate and Populate biome rule lists and the Terminate switch, and turns them
    * into a flags condition for the cave.
    */
   public static final class CaveBiomeMaskValue {

      public static final BuilderCodec<CaveTypeAsset.CaveBiomeMaskValue> CODEC = BuilderCodec.builder(
            CaveTypeAsset.CaveBiomeMaskValue.class, CaveTypeAsset.CaveBiomeMaskValue::new
         )
         .<String[]>append(
            new KeyedCodec<>("Generate", Codec.STRING_ARRAY),
            (value, rules) -> value.generate = rules,
            value -> value.generate
         )
         .documentation("The biome rules where cave carving can continue. If absent or empty, all biomes are allowed.")
         .add()
         .<String[]>append(
            new KeyedCodec<>("Populate", Codec.STRING_ARRAY),
            (value, rules) -> value.populate = rules,
            value -> value.populate
         )
         .documentation("The biome rules where cave contents can populate. If absent or empty, all biomes are allowed.")
         .add()
         .<Boolean>append(
            new KeyedCodec<>("Terminate", Codec.BOOLEAN),
            (value, terminate) -> value.terminate = terminate,
            value -> value.terminate
         )
         .documentation("Whether a failed mask stops later cave processing. The default is false.")
         .add()
         .build();
      @Nullable
      private String[] generate;
      @Nullable
      private String[] populate;
      /**
       * Defaults to false when Terminate is absent from the JSON.
       */
      private boolean terminate;

      /**
       * Both rule lists are built under a seed ending in .CaveBiomeMask. When both lists allow
       * every biome, the shared allow-all flags are returned instead of a composite.
       */
      @Nonnull
      private Int2FlagsCondition build(@Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull CaveConfig.BuildContext context) {
         SeedString<?> seed = parentSeed.append(".CaveBiomeMask");
         IIntCondition builtGenerate = CaveTypeAsset.buildBiomeMask(seed, context, "Generate", this.generate);
         if (builtGenerate == ConstantIntCondition.DEFAULT_FALSE) {
            return CaveBiomeMaskFlags.DEFAULT_DENY;
         } else {
            IIntCondition builtPopulate = CaveTypeAsset.buildBiomeMask(seed, context, "Populate", this.populate);
            if (builtGenerate == ConstantIntCondition.DEFAULT_TRUE && builtPopulate == ConstantIntCondition.DEFAULT_TRUE) {
               return CaveBiomeMaskFlags.DEFAULT_ALLOW;
            } else {
               // The composite starts from 4, and Terminate clears that bit, since 4 ^ 4 = 0. The
               // Generate condition then ORs in 1 and the Populate condition ORs in 2.
               int defaultResult = 4;
               if (this.terminate) {
                  defaultResult ^= 4;
               }

               return new CompositeInt2Flags(
                  defaultResult,
                  new CompositeInt2Flags.FlagCondition[]{
                     new CompositeInt2Flags.FlagCondition(builtGenerate, FlagOperator.Or, 1),
                     new CompositeInt2Flags.FlagCondition(builtPopulate, FlagOperator.Or, 2)
                  }
               );
            }
         }
      }
   }

   /**
    * Holds the block or fluid and the highest world Y that a cave fills with it.
    */
   public static final class FluidLevelValue {

      public static final BuilderCodec<CaveTypeAsset.FluidLevelValue> CODEC = BuilderCodec.builder(
            CaveTypeAsset.FluidLevelValue.class, CaveTypeAsset.FluidLevelValue::new
         )
         .<String>append(
            new KeyedCodec<>("Block", Codec.STRING),
            (value, block) -> value.block = block,
            value -> value.block
         )
         .documentation("The block filled at or below Height.")
         .add()
         .<String>append(
            new KeyedCodec<>("Fluid", Codec.STRING),
            (value, fluid) -> value.fluid = fluid,
            value -> value.fluid
         )
         .documentation("The fluid filled at or below Height.")
         .add()
         .<Integer>append(
            new KeyedCodec<>("Height", CaveValueCodecs.TRUNCATING_INTEGER, true),
            (value, height) -> value.height = height,
            value -> value.height
         )
         .documentation("Highest absolute world Y coordinate filled by this entry.")
         .add()
         .build();
      @Nullable
      private String block;
      @Nullable
      private String fluid;
      /**
       * Height is the highest absolute world Y filled; it is read with the truncating integer
       * codec.
       */
      private int height;

      @Nonnull
      private CaveType.FluidLevel build() {
         // At least one of Block or Fluid must be set, and both are passed together to BlockValue
         // to build the fill.
         if (this.block == null && this.fluid == null) {
            throw WorldGenAssetDiagnostics.invalid("FluidLevel", "FluidLevel has no Block or Fluid value");
         } else {
            return new CaveType.FluidLevel(new CaveValueCodecs.BlockValue(this.block, this.fluid).build(), this.height);
         }
      }
   }
}
