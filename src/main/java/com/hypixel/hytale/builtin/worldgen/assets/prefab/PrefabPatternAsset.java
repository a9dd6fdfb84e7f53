/*
 * Decodes prefab-pattern assets from JSON and turns one decoded asset into a
 * PrefabPatternGenerator. Keys that a child asset leaves unset are copied from its parent. CODEC
 * fills the nullable fields. build then resolves each field through the caller's BuildContext,
 * puts fixed defaults in place of anything still null, and checks cross-field rules such as
 * DeepSearch needing HeightThreshold. The nested records RangeValue, ThresholdValue and
 * ConditionValue hold raw decoded numbers. Each has a codec that accepts several JSON shapes and
 * reduces them to one record form. Diagnostics raised while building are re-thrown through
 * forAsset with the asset type name and id.
 */
package com.hypixel.hytale.builtin.worldgen.assets.prefab;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.codec.ContainedAssetCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.blockmask.BlockMask;
import com.hypixel.hytale.builtin.worldgen.assets.WorldGenAssetDiagnostics;
import com.hypixel.hytale.builtin.worldgen.assets.blockmask.BlockMaskResolver;
import com.hypixel.hytale.builtin.worldgen.assets.noise.NoiseAsset;
import com.hypixel.hytale.builtin.worldgen.prefab.PrefabBaseCheck;
import com.hypixel.hytale.builtin.worldgen.prefab.PrefabCategory;
import com.hypixel.hytale.builtin.worldgen.prefab.PrefabPatternGenerator;
import com.hypixel.hytale.builtin.worldgen.util.LogUtil;
import com.hypixel.hytale.builtin.worldgen.util.condition.BlockMaskCondition;
import com.hypixel.hytale.builtin.worldgen.util.function.ConstantCoordinateDoubleSupplier;
import com.hypixel.hytale.builtin.worldgen.util.function.ICoordinateDoubleSupplier;
import com.hypixel.hytale.builtin.worldgen.util.function.RandomCoordinateDoubleSupplier;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.lookup.CodecMapCodec;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.ArraySchema;
import com.hypixel.hytale.codec.schema.config.IntegerSchema;
import com.hypixel.hytale.codec.schema.config.NumberSchema;
import com.hypixel.hytale.codec.schema.config.ObjectSchema;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.procedurallib.condition.ConstantBlockFluidCondition;
import com.hypixel.hytale.procedurallib.condition.DefaultCoordinateCondition;
import com.hypixel.hytale.procedurallib.condition.DefaultCoordinateRndCondition;
import com.hypixel.hytale.procedurallib.condition.DoubleThreshold;
import com.hypixel.hytale.procedurallib.condition.DoubleThresholdCondition;
import com.hypixel.hytale.procedurallib.condition.HeightCondition;
import com.hypixel.hytale.procedurallib.condition.IBlockFluidCondition;
import com.hypixel.hytale.procedurallib.condition.ICoordinateCondition;
import com.hypixel.hytale.procedurallib.condition.IDoubleCondition;
import com.hypixel.hytale.procedurallib.condition.IDoubleThreshold;
import com.hypixel.hytale.procedurallib.condition.IHeightThresholdInterpreter;
import com.hypixel.hytale.procedurallib.condition.SingleDoubleCondition;
import com.hypixel.hytale.procedurallib.json.SeedResource;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.procedurallib.property.NoiseProperty;
import com.hypixel.hytale.procedurallib.supplier.DoubleRange;
import com.hypixel.hytale.procedurallib.supplier.IDoubleRange;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.bson.BsonDouble;
import org.bson.BsonInt32;
import org.bson.BsonValue;

/**
 * A field stays null when neither the asset nor any parent sets it, which is how build tells an
 * absent key from an explicit false or zero.
 */
public final class PrefabPatternAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, PrefabPatternAsset>> {

    /**
     * Shared integer codec from PrefabPatternValueCodecs, used for MaxSize and ExclusionRadius.
     */
    private static final Codec<Integer> TRUNCATING_INTEGER = PrefabPatternValueCodecs.TRUNCATING_INTEGER;

    /**
     * Shared codec for the Displacement range value.
     */
    private static final Codec<RangeValue> RANGE_CODEC = PrefabPatternValueCodecs.RANGE;

    /**
     * Decodes a BaseChecks JSON array element by element with BaseCheckValue.CODEC.
     */
    private static final Codec<BaseCheckValue[]> BASE_CHECK_ARRAY_CODEC =
        new ArrayCodec<>(BaseCheckValue.CODEC, BaseCheckValue[]::new);

    /**
     * Registry of loaded pattern assets, keyed by asset id.
     */
    public static final DefaultAssetMap<String, PrefabPatternAsset> ASSET_MAP = new DefaultAssetMap<>();
    /**
     * Polymorphic codec for HeightThreshold; its variants are registered by the static initializer
     * below, not here.
     */
    public static final CodecMapCodec<HeightThresholdValue> HEIGHT_THRESHOLD_CODEC =
            PrefabPatternValueCodecs.HEIGHT_THRESHOLD;

    /**
     * Each appendInherited entry pairs a JSON key with a setter, a getter and a parent-copy
     * lambda, so a child that omits a key receives the parent's value by plain assignment; arrays
     * are shared with the parent, not cloned. The first two lambda pairs store the id and the
     * AssetExtraInfo.Data.
     */
    public static final AssetBuilderCodec<String, PrefabPatternAsset> CODEC =
        AssetBuilderCodec.builder(
                PrefabPatternAsset.class,
                PrefabPatternAsset::new,
                Codec.STRING,
                (a, s) -> a.id = s,
                a -> a.id,
                (a, i) -> a.data = i,
                a -> a.data
            )
            .appendInherited(
                new KeyedCodec<>("Biomes", new ArrayCodec<>(PrefabBiomeMembership.CODEC, PrefabBiomeMembership[]::new)),
                (a, b) -> a.biomes = b, a -> a.biomes, (a, p) -> a.biomes = p.biomes)
                .documentation(
                    "The inherited biome placements. An explicit array replaces all inherited memberships. Repeated parents declare separate occurrences.")
                .add()
            .appendInherited(
                new KeyedCodec<>("GridGenerator", PointGeneratorValue.CODEC, true),
                (a, s) -> a.gridGenerator = s, a -> a.gridGenerator, (a, p) -> a.gridGenerator = p.gridGenerator)
                .documentation("The point generator that supplies candidate prefab locations.")
                .add()
            .appendInherited(
                new KeyedCodec<>("Category", Codec.STRING),
                (a, v) -> a.category = v, a -> a.category, (a, p) -> a.category = p.category)
                .documentation("The prefab category used for placement rules. Missing or unresolved categories use NONE.")
                .add()
            .appendInherited(
                new KeyedCodec<>("HeightThreshold", HEIGHT_THRESHOLD_CODEC),
                (a, v) -> a.heightThreshold = v, a -> a.heightThreshold, (a, p) -> a.heightThreshold = p.heightThreshold)
                .documentation("The optional world-height condition for candidate locations.")
                .add()
            .appendInherited(
                new KeyedCodec<>("NoiseMask", NoiseConditionValue.CODEC),
                (a, v) -> a.noiseMask = v, a -> a.noiseMask, (a, p) -> a.noiseMask = p.noiseMask)
                .documentation("The optional noise condition for candidate locations.")
                .add()
            .appendInherited(
                new KeyedCodec<>("Mask", BlockMask.CHILD_ASSET_CODEC),
                (a, v) -> a.mask = v, a -> a.mask, (a, p) -> a.mask = p.mask)
                .documentation("The optional Replacement block mask key or inline asset used for prefab placement.")
                .add()
            .appendInherited(
                new KeyedCodec<>("ParentBlocks", BlockMask.CHILD_ASSET_CODEC),
                (a, v) -> a.parent = v, a -> a.parent, (a, p) -> a.parent = p.parent)
                .documentation("The optional Blocks mask key or inline asset that selects blocks and fluids below a candidate location.")
                .add()
            .appendInherited(
                new KeyedCodec<>("Rotations", Codec.STRING_ARRAY),
                (a, v) -> a.rotations = v, a -> a.rotations, (a, p) -> a.rotations = p.rotations)
                .documentation("The allowed prefab rotations. If absent, all rotations are allowed.")
                .add()
            .appendInherited(
                new KeyedCodec<>("Displacement", RANGE_CODEC),
                (a, v) -> a.displacement = v, a -> a.displacement, (a, p) -> a.displacement = p.displacement)
                .documentation("The random vertical placement displacement in blocks. The default is zero.")
                .add()
            .appendInherited(
                new KeyedCodec<>("FitHeightmap", Codec.BOOLEAN),
                (a, v) -> a.fitHeightmap = v, a -> a.fitHeightmap, (a, p) -> a.fitHeightmap = p.fitHeightmap)
                .documentation("Whether placement follows the terrain heightmap. The default is false.")
                .add()
            .appendInherited(
                new KeyedCodec<>("OnWater", Codec.BOOLEAN),
                (a, v) -> a.onWater = v, a -> a.onWater, (a, p) -> a.onWater = p.onWater)
                .documentation("Whether placement anchors to water surfaces. The default is false.")
                .add()
            .appendInherited(
                new KeyedCodec<>("DeepSearch", Codec.BOOLEAN),
                (a, v) -> a.deepSearch = v, a -> a.deepSearch, (a, p) -> a.deepSearch = p.deepSearch)
                .documentation("Whether placement searches below the surface. It requires HeightThreshold and defaults to false.")
                .add()
            .appendInherited(
                new KeyedCodec<>("Submerge", Codec.BOOLEAN),
                (a, v) -> a.submerge = v, a -> a.submerge, (a, p) -> a.submerge = p.submerge)
                .documentation("Whether placement can extend below its surface anchor. The default is false.")
                .add()
            .appendInherited(
                new KeyedCodec<>("MaxSize", TRUNCATING_INTEGER),
                (a, v) -> a.maxSize = v, a -> a.maxSize, (a, p) -> a.maxSize = p.maxSize)
                .documentation("The maximum prefab size considered during placement. The default is the height-threshold maximum radius.")
                .add()
            .appendInherited(
                new KeyedCodec<>("ExclusionRadius", TRUNCATING_INTEGER),
                (a, v) -> a.exclusionRadius = v, a -> a.exclusionRadius, (a, p) -> a.exclusionRadius = p.exclusionRadius)
                .documentation("The minimum distance from other placed prefabs, in blocks. The default is zero.")
                .add()
            .appendInherited(
                new KeyedCodec<>("BaseChecks", BASE_CHECK_ARRAY_CODEC),
                (a, v) -> a.baseChecks = v, a -> a.baseChecks, (a, p) -> a.baseChecks = p.baseChecks)
                .documentation("The base-height checks applied in descending PrefabSize order.")
                .add()
            .build();

    /**
     * Codec that decodes a contained prefab-pattern reference to its String key, built on CODEC.
     */
    public static final Codec<String> CHILD_ASSET_CODEC = new ContainedAssetCodec<>(
            PrefabPatternAsset.class,
            CODEC
    );

    @Nonnull
    public static AssetStore<String, PrefabPatternAsset, DefaultAssetMap<String, PrefabPatternAsset>> getAssetStore() {
        return AssetRegistry.getAssetStore(PrefabPatternAsset.class);
    }

    /**
     * Asset key assigned by the codec; null until decoding sets it, which getId hides from
     * callers.
     */
    @Nullable
    private String id;
    /**
     * Starts empty so getBiomes has an array to return even when neither this asset nor a parent
     * lists biomes.
     */
    private PrefabBiomeMembership[] biomes = new PrefabBiomeMembership[0];
    /**
     * Asset metadata stored by the codec alongside the id.
     */
    @Nullable
    private AssetExtraInfo.Data data;
    @Nullable
    private PointGeneratorValue gridGenerator;
    @Nullable
    private String category;
    @Nullable
    private HeightThresholdValue heightThreshold;
    @Nullable
    private NoiseConditionValue noiseMask;
    @Nullable
    private String mask;
    @Nullable
    private String parent;
    @Nullable
    private String[] rotations;
    @Nullable
    private RangeValue displacement;
    @Nullable
    private Boolean fitHeightmap;
    @Nullable
    private Boolean onWater;
    @Nullable
    private Boolean deepSearch;
    @Nullable
    private Boolean submerge;
    @Nullable
    private Integer maxSize;
    @Nullable
    private Integer exclusionRadius;
    /**
     * Empty by default, so build yields an empty base-check array when no BaseChecks are given.
     */
    private BaseCheckValue[] baseChecks = new BaseCheckValue[0];

    static {
        // Static initializers run in textual order, so this registration happens after CODEC is
        // constructed but still within class initialization, before other classes can use CODEC to
        // decode.
        PrefabPatternValueCodecs.registerHeightThresholdCodecs();
    }

    @Nonnull
    @Override
    public String getId() {
        // Maps a missing id to the empty string so the @Nonnull contract holds.
        return this.id == null ? "" : this.id;
    }

    @Nonnull
    public PrefabBiomeMembership[] getBiomes() {
        // Returns the field itself, not a copy, so a caller that mutates the array changes the
        // asset.
        return this.biomes;
    }

    @Nonnull
    public PrefabPatternGenerator build(@Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull BuildContext context) throws WorldGenCompositionException {
        try {
            // Derives one child seed that every sub-builder below receives; its hashCode() becomes
            // the generator's numeric seed.
            SeedString<?> seed = parentSeed.append(".PrefabPatternGenerator");
            // Built before the generator because it feeds the DeepSearch check and two constructor
            // arguments: once wrapped in a HeightCondition and once as the raw interpreter, which
            // may be null.
            IHeightThresholdInterpreter heightThresholdInterpreter = this.heightThreshold == null ? null : this.heightThreshold.build(seed, context);
            // Boolean.TRUE.equals treats null as false, so only an explicit or inherited true
            // triggers this check.
            if (Boolean.TRUE.equals(this.deepSearch) && heightThresholdInterpreter == null) {
                throw WorldGenAssetDiagnostics.invalid("DeepSearch", "DeepSearch is enabled but HeightThreshold is not set");
            }

            // Fallbacks for absent fields are the DEFAULT_TRUE conditions for height, mask, noise
            // and parent, null rotations, zero displacement, false for the four flags, MaxSize 5
            // and ExclusionRadius 0. A missing GridGenerator fails through required.
            return new PrefabPatternGenerator(
                seed.hashCode(),
                this.buildCategory(context),
                required(this.gridGenerator, "GridGenerator").build(seed, context),
                heightThresholdInterpreter == null ? DefaultCoordinateRndCondition.DEFAULT_TRUE : new HeightCondition(heightThresholdInterpreter),
                heightThresholdInterpreter,
                this.mask == null ? BlockMaskCondition.DEFAULT_TRUE : BlockMaskResolver.replacement(this.mask, seed, context),
                this.noiseMask == null ? this.buildDefaultMapCondition(seed) : this.noiseMask.build(seed, context),
                this.parent == null ? ConstantBlockFluidCondition.DEFAULT_TRUE : this.buildParent(seed, context),
                this.buildRotations(),
                this.buildDisplacement(seed),
                Boolean.TRUE.equals(this.fitHeightmap),
                Boolean.TRUE.equals(this.onWater),
                Boolean.TRUE.equals(this.deepSearch),
                Boolean.TRUE.equals(this.submerge),
                this.maxSize == null ? 5 : this.maxSize,
                this.exclusionRadius == null ? 0 : this.exclusionRadius,
                this.buildBaseChecks()
            );
        } catch (WorldGenAssetDiagnostics.InvalidValueException e) {
            // Adds the asset type and id (possibly null) to the diagnostic; other exception types
            // pass through unchanged.
            throw e.forAsset("PrefabPatternAsset", this.id);
        }
    }

    @Nonnull
    private PrefabCategory buildCategory(@Nonnull BuildContext context) throws WorldGenCompositionException {
        if (this.category != null && !this.category.isEmpty()) {
            PrefabCategory prefabCategory = context.resolveCategory(this.category);
            if (prefabCategory != null) {
                return prefabCategory;
            }

            LogUtil.getLogger().at(Level.WARNING).log("Could not find prefab category: %s, defaulting to None", this.category);
        }

        return PrefabCategory.NONE;
    }

    @Nonnull
    private ICoordinateCondition buildDefaultMapCondition(@Nonnull SeedString<? extends SeedResource> seed) {
        return DefaultCoordinateCondition.DEFAULT_TRUE;
    }

    @Nonnull
    private IBlockFluidCondition buildParent(@Nonnull SeedString<? extends SeedResource> seed, @Nonnull BuildContext context) {
        return BlockMaskResolver.blocks(this.parent, context::resolveBlockMask);
    }

    @Nullable
    private PrefabRotation[] buildRotations() {
        if (this.rotations == null) {
            return null;
        }
        // An explicit empty array fails here instead of being passed on as an empty rotation list.
        if (this.rotations.length == 0) {
            throw WorldGenAssetDiagnostics.invalid("Rotations", "Rotations must not be empty");
        }

        PrefabRotation[] prefabRotations = new PrefabRotation[this.rotations.length];
        for (int i = 0; i < prefabRotations.length; i++) {
            // Each name must match a PrefabRotation constant; the indexed path, e.g.
            // "Rotations[2]", identifies which entry failed.
            prefabRotations[i] = WorldGenAssetDiagnostics.enumValue(
                PrefabRotation.class,
                this.rotations[i],
                "Rotations[" + i + "]"
            );
        }
        return prefabRotations;
    }

    @Nonnull
    private ICoordinateDoubleSupplier buildDisplacement(@Nonnull SeedString<? extends SeedResource> seed) {
        if (this.displacement == null) {
            return ConstantCoordinateDoubleSupplier.DEFAULT_ZERO;
        }
        return new RandomCoordinateDoubleSupplier(this.displacement.build());
    }

    @Nonnull
    private PrefabBaseCheck[] buildBaseChecks() {
        PrefabBaseCheck[] checks = new PrefabBaseCheck[this.baseChecks.length];
        for (int i = 0; i < checks.length; i++) {
            checks[i] = WorldGenAssetDiagnostics.at("BaseChecks[" + i + "]", this.baseChecks[i], BaseCheckValue::build);
        }

        // Largest prefab size first; the sort is stable, so equal sizes keep their authored order
        Arrays.sort(checks, Comparator.comparingInt(PrefabBaseCheck::getPrefabSize).reversed());
        return checks;
    }

    /**
     * Raw decoded range: either one or two plain values, or paired Thresholds/Values arrays when
     * thresholdRange is true.
     */
    record RangeValue(double[] values, double[] thresholds, boolean thresholdRange) {

        /**
         * Plain-value form with empty thresholds; the number of values decides between Constant
         * and the two-value form in build.
         */
        RangeValue(double... values) {
            this(values, new double[0], false);
        }

        @Nonnull
        IDoubleRange build() {
            // Threshold form passes both arrays through; the codec has already checked that their
            // lengths match.
            if (this.thresholdRange) {
                return new DoubleRange.Multiple(this.thresholds, this.values);
            }
            // One value gives a Constant, e.g. 4 always yields 4; otherwise the first two values
            // go to DoubleRange.Normal and any later values are not read.
            return this.values.length == 1 ? new DoubleRange.Constant(this.values[0]) : new DoubleRange.Normal(this.values[0], this.values[1]);
        }
    }

    /**
     * Each row holds two numbers, passed in order as the two arguments of DoubleThreshold.Single.
     */
    record ThresholdValue(double[][] entries) {

        @Nonnull
        IDoubleThreshold build() {
            // A single row builds a lone Single rather than a Multiple wrapping one entry.
            if (this.entries.length == 1) {
                return new DoubleThreshold.Single(this.entries[0][0], this.entries[0][1]);
            }
            DoubleThreshold.Single[] thresholds = new DoubleThreshold.Single[this.entries.length];
            for (int i = 0; i < thresholds.length; i++) {
                thresholds[i] = new DoubleThreshold.Single(this.entries[i][0], this.entries[i][1]);
            }
            return new DoubleThreshold.Multiple(thresholds);
        }
    }

    /**
     * Either a single number (singleValue true, threshold null) or a threshold table (single is
     * 0.0 and not read by build).
     */
    record ConditionValue(double single, ThresholdValue threshold, boolean singleValue) {

        @Nonnull
        IDoubleCondition build(@Nonnull SeedString<? extends SeedResource> seed) {
            if (this.singleValue) {
                return new SingleDoubleCondition(this.single);
            }
            return new DoubleThresholdCondition(this.threshold.build());
        }
    }

    /**
     * Resolves a noise id through the context and builds it with the given seed, passing
     * context::resolveNoise so nested noise references resolve the same way; an unknown id fails
     * with a Noise diagnostic.
     */
    @Nonnull
    static NoiseProperty buildNoise(
            @Nonnull String id,
            @Nonnull SeedString<? extends SeedResource> seed,
            @Nonnull BuildContext context
    ) throws WorldGenCompositionException {
        NoiseAsset asset = context.resolveNoise(id);
        if (asset == null) {
            throw WorldGenAssetDiagnostics.invalid("Noise", "Noise asset does not exist: " + id);
        }
        return asset.build(seed, context::resolveNoise);
    }

    @Nonnull
    static <T> T required(@Nullable T value, @Nonnull String field) {
        if (value == null) {
            throw WorldGenAssetDiagnostics.invalid(field, "Prefab pattern asset has no " + field + " value");
        }
        return value;
    }

    @FunctionalInterface
    public interface BuildContext {

        @Nullable
        NoiseAsset resolveNoise(@Nonnull String id);

        @Nullable
        default BlockMask resolveBlockMask(@Nonnull String id) {
            return BlockMask.ASSET_MAP.getAsset(id);
        }

        @Nullable
        default PrefabCategory resolveCategory(@Nonnull String id) throws WorldGenCompositionException {
            return null;
        }

        @Nullable
        default String blockMaskCacheKey() {
            return null;
        }
    }

    /**
     * Accepts any BSON number and converts it with intValue, which truncates toward zero: 7.9
     * becomes 7 and -2.5 becomes -2. Non-numbers fail in asNumber. The value is encoded back as a
     * 32-bit int.
     */
    static final class TruncatingIntegerCodec implements Codec<Integer> {
        @Override
        public Integer decode(@Nonnull BsonValue value, ExtraInfo extraInfo) {
            return value.asNumber().intValue();
        }

        @Nonnull
        @Override
        public BsonValue encode(@Nonnull Integer value, ExtraInfo extraInfo) {
            return new BsonInt32(value);
        }

        @Nonnull
        @Override
        public Schema toSchema(@Nonnull SchemaContext context) {
            return new IntegerSchema();
        }
    }

    static final class RangeValueCodec implements Codec<RangeValue> {
        @Nonnull
        @Override
        public RangeValue decode(@Nonnull BsonValue value, ExtraInfo extraInfo) {
            if (value.isNumber()) {
                return new RangeValue(value.asNumber().doubleValue());
            }

            if (value.isArray()) {
                return decodeArray(value.asArray());
            }

            BsonDocument document = value.asDocument();
            // Checked before Min/Max, so an object carrying both forms is read as a threshold
            // range.
            if (document.containsKey("Thresholds") && document.containsKey("Values")) {
                double[] thresholds = doubles(document.getArray("Thresholds"));
                double[] values = doubles(document.getArray("Values"));
                // Equal lengths keep each threshold paired with one value by index; two empty
                // arrays also pass this check.
                if (thresholds.length != values.length) {
                    throw new IllegalArgumentException("Range Thresholds and Values must have equal lengths");
                }
                return new RangeValue(values, thresholds, true);
            }

            if (!document.containsKey("Min")) {
                throw new IllegalArgumentException("Range has no Min value");
            } else if (!document.containsKey("Max")) {
                throw new IllegalArgumentException("Range has no Max value");
            } else {
                return new RangeValue(document.getNumber("Min").doubleValue(), document.getNumber("Max").doubleValue());
            }
        }

        @Nonnull
        private static RangeValue decodeArray(@Nonnull BsonArray array) {
            // Rejects [] and arrays of three or more numbers, keeping plain ranges to the Constant
            // and two-value cases of build.
            if (array.size() != 1 && array.size() != 2) {
                throw new IllegalArgumentException("Range arrays must contain one or two numbers");
            }
            return new RangeValue(doubles(array));
        }

        @Nonnull
        @Override
        public BsonValue encode(@Nonnull RangeValue value, ExtraInfo extraInfo) {
            // Threshold ranges are written back as the object form; every other range, including
            // one decoded from Min/Max or a bare number, is written as a plain array, e.g. 3
            // becomes [3.0].
            if (value.thresholdRange) {
                BsonDocument document = new BsonDocument();
                document.put("Thresholds", array(value.thresholds));
                document.put("Values", array(value.values));
                return document;
            }
            return array(value.values);
        }

        @Nonnull
        @Override
        public Schema toSchema(@Nonnull SchemaContext context) {
            // Schema offers a number, an array of one or two numbers, or the Thresholds/Values
            // object with both keys required.
            ArraySchema oneOrTwo = new ArraySchema();
            oneOrTwo.setItem(new NumberSchema());
            oneOrTwo.setMinItems(1);
            oneOrTwo.setMaxItems(2);
            ObjectSchema threshold = new ObjectSchema();
            LinkedHashMap<String, Schema> properties = new LinkedHashMap<>();
            ArraySchema thresholdsSchema = new ArraySchema(new NumberSchema());
            thresholdsSchema.setMarkdownDescription("The ordered random thresholds selecting corresponding Values entries.");
            properties.put("Thresholds", thresholdsSchema);
            ArraySchema valuesSchema = new ArraySchema(new NumberSchema());
            valuesSchema.setMarkdownDescription("The range values corresponding by index to Thresholds entries.");
            properties.put("Values", valuesSchema);
            threshold.setProperties(properties);
            threshold.setRequired("Thresholds", "Values");
            return Schema.anyOf(new NumberSchema(), oneOrTwo, threshold);
        }
    }

    static final class ThresholdValueCodec implements Codec<ThresholdValue> {
        @Nonnull
        @Override
        public ThresholdValue decode(@Nonnull BsonValue value, ExtraInfo extraInfo) {
            // A bare number n becomes the single row {0.0, n}, a flat pair [a, b] becomes one row,
            // and an array of pairs gives one row per pair; only the first element decides between
            // the flat and nested forms.
            if (value.isNumber()) {
                return new ThresholdValue(new double[][] { { 0.0, value.asNumber().doubleValue() } });
            }

            BsonArray values = value.asArray();
            // Empty arrays fail here, so every decoded ThresholdValue has at least one row for
            // build to read.
            if (values.isEmpty()) {
                throw new IllegalArgumentException("Threshold arrays must not be empty");
            }

            if (!values.getFirst().isArray()) {
                if (values.size() != 2) {
                    throw new IllegalArgumentException("Threshold arrays must contain two numbers");
                }
                return new ThresholdValue(new double[][] {{ values.get(0).asNumber().doubleValue(), values.get(1).asNumber().doubleValue() }});
            }

            double[][] entries = new double[values.size()][2];
            for (int i = 0; i < entries.length; i++) {
                BsonArray entry = values.get(i).asArray();
                // Every nested entry must be exactly a pair, e.g. [[0, 1], [2]] fails on index 1.
                if (entry.size() != 2) {
                    throw new IllegalArgumentException("Each threshold entry must contain two numbers");
                }
                entries[i][0] = entry.get(0).asNumber().doubleValue();
                entries[i][1] = entry.get(1).asNumber().doubleValue();
            }
            return new ThresholdValue(entries);
        }

        @Nonnull
        @Override
        public BsonValue encode(@Nonnull ThresholdValue value, ExtraInfo extraInfo) {
            // A single row is written as a flat pair, so a bare number n is written back as [0.0,
            // n], which decodes to the same row.
            if (value.entries.length == 1) {
                return array(value.entries[0]);
            }
            BsonArray result = new BsonArray();
            for (double[] entry : value.entries) {
                result.add(array(entry));
            }
            return result;
        }

        @Nonnull
        @Override
        public Schema toSchema(@Nonnull SchemaContext context) {
            // Mirrors decode: a number, one pair, or an array of pairs.
            ArraySchema pair = new ArraySchema();
            pair.setItem(new NumberSchema());
            pair.setMinItems(2);
            pair.setMaxItems(2);
            return Schema.anyOf(new NumberSchema(), pair, new ArraySchema(pair));
        }
    }

    static final class ConditionValueCodec implements Codec<ConditionValue> {
        @Nonnull
        @Override
        public ConditionValue decode(@Nonnull BsonValue value, ExtraInfo extraInfo) {
            // A number, or a one-number array [n], becomes a single-value condition; anything
            // else, including a pair [a, b], is handed to the threshold codec as a table.
            if (value.isNumber()) {
                return new ConditionValue(value.asNumber().doubleValue(), null, true);
            }
            // The size-one test runs first, so [0.5] is a single value while [0.5, 1] becomes the
            // threshold row {0.5, 1}.
            if (value.isArray() && value.asArray().size() == 1 && value.asArray().getFirst().isNumber()) {
                return new ConditionValue(value.asArray().getFirst().asNumber().doubleValue(), null, true);
            }
            return new ConditionValue(0.0, PrefabPatternValueCodecs.THRESHOLD.decode(value, extraInfo), false);
        }

        @Nonnull
        @Override
        public BsonValue encode(@Nonnull ConditionValue value, ExtraInfo extraInfo) {
            // Single values are written as a bare number, which decodes back through the first
            // branch.
            if (value.singleValue) {
                return new BsonDouble(value.single);
            }
            return PrefabPatternValueCodecs.THRESHOLD.encode(value.threshold, extraInfo);
        }

        @Nonnull
        @Override
        public Schema toSchema(@Nonnull SchemaContext context) {
            // Schema follows decode's order: a number, a one-element array, then the threshold
            // shapes.
            ArraySchema single = new ArraySchema();
            single.setItem(new NumberSchema());
            single.setMinItems(1);
            single.setMaxItems(1);
            return Schema.anyOf(new NumberSchema(), single, PrefabPatternValueCodecs.THRESHOLD.toSchema(context));
        }
    }

    /**
     * Concrete PrefabBaseCheck whose constructor sets the inherited base scale, prefab size and
     * height tolerance fields directly.
     */
    static final class BuiltPrefabBaseCheck extends PrefabBaseCheck {

        BuiltPrefabBaseCheck(float baseScale, int prefabSize, int heightTolerance) {
            this.baseScale = baseScale;
            this.prefabSize = prefabSize;
            this.heightTolerance = heightTolerance;
        }
    }

    /**
     * Converts each element with asNumber, so a non-numeric entry fails the decode.
     */
    private static double[] doubles(@Nonnull BsonArray array) {
        double[] values = new double[array.size()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.get(i).asNumber().doubleValue();
        }
        return values;
    }

    @Nonnull
    private static BsonArray array(double[] values) {
        BsonArray array = new BsonArray();
        for (double value : values) {
            array.add(new BsonDouble(value));
        }
        return array;
    }
}
