/*
 * Defines the cave-node asset family and turns loaded node assets into runtime CaveNodeType
 * graphs. The abstract base holds the settings every node shares: seed name, child placements,
 * prefabs, filling, height threshold, child-count bounds, covers, priority and environment. Six
 * subclasses, registered by type name in registerCodecs, each add shape fields and supply
 * buildShape. Building starts in BuildSession.build, which resolves a key through a BuildContext,
 * picks a name and seed, and calls buildRegistered. That method registers the node in the session
 * map before building its children, so shared or cyclic references reuse one instance. Nested
 * value classes build the prefab entries, prefab placement configs, cover blocks and shape
 * distortions.
 */
package com.hypixel.hytale.builtin.worldgen.assets.cave;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetCodecMapCodec;
import com.hypixel.hytale.assetstore.codec.ContainedAssetCodec;
import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.blockmask.BlockMask;
import com.hypixel.hytale.builtin.worldgen.assets.SeedIndexValidator;
import com.hypixel.hytale.builtin.worldgen.assets.WorldGenAssetDiagnostics;
import com.hypixel.hytale.builtin.worldgen.assets.blockmask.BlockMaskResolver;
import com.hypixel.hytale.builtin.worldgen.assets.noise.NoiseAsset;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.HeightThresholdValue;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.NoiseConditionValue;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.PrefabPatternAsset;
import com.hypixel.hytale.builtin.worldgen.cave.CaveNodeType;
import com.hypixel.hytale.builtin.worldgen.cave.CavePrefabPlacement;
import com.hypixel.hytale.builtin.worldgen.cave.prefab.CavePrefabContainer;
import com.hypixel.hytale.builtin.worldgen.cave.shape.CaveNodeShapeEnum;
import com.hypixel.hytale.builtin.worldgen.cave.shape.CylinderCaveNodeShape;
import com.hypixel.hytale.builtin.worldgen.cave.shape.DistortedCaveNodeShape;
import com.hypixel.hytale.builtin.worldgen.cave.shape.EllipsoidCaveNodeShape;
import com.hypixel.hytale.builtin.worldgen.cave.shape.EmptyLineCaveNodeShape;
import com.hypixel.hytale.builtin.worldgen.cave.shape.PipeCaveNodeShape;
import com.hypixel.hytale.builtin.worldgen.cave.shape.PrefabCaveNodeShape;
import com.hypixel.hytale.builtin.worldgen.cave.shape.distorted.DistortedShape;
import com.hypixel.hytale.builtin.worldgen.cave.shape.distorted.DistortedShapes;
import com.hypixel.hytale.builtin.worldgen.cave.shape.distorted.ShapeDistortion;
import com.hypixel.hytale.builtin.worldgen.loader.WorldGenPrefabSupplier;
import com.hypixel.hytale.builtin.worldgen.prefab.PrefabCategory;
import com.hypixel.hytale.builtin.worldgen.util.BlockFluidEntry;
import com.hypixel.hytale.builtin.worldgen.util.condition.BlockMaskCondition;
import com.hypixel.hytale.builtin.worldgen.util.condition.FilteredBlockFluidCondition;
import com.hypixel.hytale.builtin.worldgen.util.condition.HashSetIntCondition;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.common.map.IWeightedMap;
import com.hypixel.hytale.common.map.WeightedMap;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.procedurallib.condition.ConstantBlockFluidCondition;
import com.hypixel.hytale.procedurallib.condition.ConstantIntCondition;
import com.hypixel.hytale.procedurallib.condition.DefaultCoordinateCondition;
import com.hypixel.hytale.procedurallib.condition.DefaultCoordinateRndCondition;
import com.hypixel.hytale.procedurallib.condition.HeightCondition;
import com.hypixel.hytale.procedurallib.condition.HeightThresholdCoordinateCondition;
import com.hypixel.hytale.procedurallib.condition.IBlockFluidCondition;
import com.hypixel.hytale.procedurallib.condition.ICoordinateCondition;
import com.hypixel.hytale.procedurallib.condition.ICoordinateRndCondition;
import com.hypixel.hytale.procedurallib.condition.IIntCondition;
import com.hypixel.hytale.procedurallib.json.SeedResource;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.procedurallib.logic.GeneralNoise;
import com.hypixel.hytale.procedurallib.property.NoiseProperty;
import com.hypixel.hytale.procedurallib.supplier.ConstantDoubleCoordinateHashSupplier;
import com.hypixel.hytale.procedurallib.supplier.DoubleRangeCoordinateHashSupplier;
import com.hypixel.hytale.procedurallib.supplier.IDoubleCoordinateHashSupplier;
import com.hypixel.hytale.procedurallib.supplier.IDoubleRange;
import com.hypixel.hytale.server.core.asset.type.environment.config.Environment;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonValue;

public abstract class CaveNodeAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, CaveNodeAsset>> {
    /**
     * Dispatches on the asset's type name to the subclass codecs added in registerCodecs, so those
     * registrations must happen before decoding. The lambdas store the asset key in id and the
     * loader's extra info in data; the SeedName inheritance rule below compares data against the
     * parent.
     */
    public static final AssetCodecMapCodec<String, CaveNodeAsset> CODEC = new AssetCodecMapCodec<>(Codec.STRING, (t, k) -> t.id = k, t -> t.id, (t, data) -> t.data = data, t -> t.data);
    /**
     * Static map of cave node assets keyed by their string id, matching the map type named in the
     * JsonAssetWithMap signature.
     */
    public static final DefaultAssetMap<String, CaveNodeAsset> ASSET_MAP = new DefaultAssetMap<>();
    /**
     * Decodes a single child node reference through the polymorphic CODEC as a contained asset and
     * yields the node's string key.
     */
    private static final Codec<String> RAW_CHILD_ASSET_CODEC = new ContainedAssetCodec<>(CaveNodeAsset.class, CODEC);
    /**
     * Wraps the contained-asset codec; the wrapper forwards every codec call unchanged to it.
     */
    private static final Codec<String> CHILD_ASSET_CODEC = new DeferredNodeReferenceCodec(RAW_CHILD_ASSET_CODEC);
    /**
     * Package-visible array form of the child reference codec, for fields that hold several node
     * keys.
     */
    static final Codec<String[]> NODE_REFERENCE_ARRAY_CODEC = new ArrayCodec<>(CHILD_ASSET_CODEC, String[]::new);
    private static final Codec<ChildValue[]> CHILD_ARRAY_CODEC = new ArrayCodec<>(ChildValue.CODEC, ChildValue[]::new);
    private static final Codec<CaveCoverValue[]> COVER_ARRAY_CODEC = new ArrayCodec<>(CaveCoverValue.CODEC, CaveCoverValue[]::new);
    /**
     * Package-visible default parent condition: a FilteredBlockFluidCondition built over the
     * always-true block/fluid condition.
     */
    static final IBlockFluidCondition DEFAULT_COVER_PARENT = new FilteredBlockFluidCondition(0, ConstantBlockFluidCondition.DEFAULT_TRUE);

    /**
     * Parent codec for every subclass codec. For each appendInherited entry, the fourth lambda
     * copies the parent's value when an inheriting asset omits that key. SeedName is the
     * exception, with a guarded copy.
     */
    public static final BuilderCodec<CaveNodeAsset> ABSTRACT_CODEC = BuilderCodec.abstractBuilder(CaveNodeAsset.class)
        .appendInherited(new KeyedCodec<>("SeedName", Codec.STRING), (t, s) -> t.seedName = s, t -> t.seedName, (t, p) -> {
            // SeedName is copied only when this asset's own key equals the parent's id, that is,
            // for an overlay of the same key. A differently keyed asset that omits SeedName keeps
            // null, so BuildSession.build later gives it a generated unique name and
            // findAnonymousNode reports it.
            if (t.data != null && Objects.equals(t.data.getKey(), p.getId())) {
                t.seedName = p.seedName;
            }
        }).documentation("The generation seed label. Preserve converted values. Omitted values inherit only for same-key overlays. Different-key assets retain their own seed identity.").add()
        .appendInherited(new KeyedCodec<>("Children", CHILD_ARRAY_CODEC), (t, c) -> t.children = c, t -> t.children, (t, p) -> t.children = p.children)
        .documentation("The ordered child-node placement entries inherited by this node.").add()
        .appendInherited(new KeyedCodec<>("Prefabs", PrefabContainerValue.CODEC), (t, p) -> t.prefabs = p, t -> t.prefabs, (t, p) -> t.prefabs = p.prefabs)
        .documentation("The optional cave-prefab population inherited by this node.").add()
        .appendInherited(new KeyedCodec<>("Filling", CaveValueCodecs.FILLING), (t, f) -> t.filling = f, t -> t.filling, (t, p) -> t.filling = p.filling)
        .documentation("The weighted blocks or fluids used to fill the carved node. The default is empty space.").add()
        .appendInherited(new KeyedCodec<>("HeightThreshold", PrefabPatternAsset.HEIGHT_THRESHOLD_CODEC), (t, h) -> t.heightThreshold = h, t -> t.heightThreshold, (t, p) -> t.heightThreshold = p.heightThreshold)
        .documentation("The optional world-height condition inherited by this node.").add()
        .appendInherited(new KeyedCodec<>("ChildCountBounds", CaveValueCodecs.RANGE), (t, i) -> t.childCountBounds = i, t -> t.childCountBounds, (t, p) -> t.childCountBounds = p.childCountBounds)
        .documentation("The optional random bounds on child placements inherited by this node.").add()
        .appendInherited(new KeyedCodec<>("Covers", COVER_ARRAY_CODEC), (t, c) -> t.covers = c, t -> t.covers, (t, p) -> t.covers = p.covers)
        .documentation("The ordered surface-cover entries inherited by this node.").add()
        .appendInherited(new KeyedCodec<>("Priority", CaveValueCodecs.TRUNCATING_INTEGER), (t, p) -> t.priority = p, t -> t.priority, (t, p) -> t.priority = p.priority)
        .documentation("The cave-node processing priority inherited by this node. The default is zero.").add()
        .appendInherited(new KeyedCodec<>("Environment", Codec.STRING), (t, e) -> t.environment = e, t -> t.environment, (t, p) -> t.environment = p.environment)
        .documentation("The optional environment key inherited by this node.").add()
        .build();
    /**
     * Used only for the missing-reference warnings below.
     */
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * Guard flag read and written only inside the synchronized registerCodecs.
     */
    private static boolean codecsRegistered;
    /**
     * Null until the codec sets it. getId maps null to an empty string so callers always get a
     * non-null id.
     */
    @Nullable private String id;
    /**
     * Extra loader info kept by CODEC. The SeedName inheritance check reads its key.
     */
    @Nullable private AssetExtraInfo.Data data;
    /**
     * Null or empty means the node has no declared seed name. That decides both generated naming
     * and the result of findAnonymousNode.
     */
    @Nullable private String seedName;
    /**
     * Starts as an empty array, so the loops in findAnonymousNode, warnMissingNodeReferences,
     * getChildNodeKeys and buildChildren need no null check.
     */
    private ChildValue[] children = new ChildValue[0];
    @Nullable private PrefabContainerValue prefabs;
    /**
     * Null selects the single fallback entry in buildFillings.
     */
    @Nullable private CaveValueCodecs.FillingValue filling;
    @Nullable private HeightThresholdValue heightThreshold;
    /**
     * Null leaves the built node without count bounds, because buildRegistered passes null rather
     * than a default range.
     */
    @Nullable private CaveValueCodecs.RangeValue childCountBounds;
    /**
     * Empty by default, so buildCovers yields a zero-length cover array when Covers is absent.
     */
    private CaveCoverValue[] covers = new CaveCoverValue[0];
    /**
     * Defaults to zero and is passed unchanged into CaveNodeType.
     */
    private int priority;
    /**
     * Environment asset key; resolveEnvironment turns it into an index when the node is built.
     */
    @Nullable private String environment;

    /**
     * Idempotent: the first call sets the flag and registers the six subtype names, and later
     * calls return at once. Because the method is synchronized, concurrent callers cannot register
     * the subtypes twice. It must run before CODEC decodes any node whose type is one of these
     * names.
     */
    public static synchronized void registerCodecs() {
        if (codecsRegistered) return;
        codecsRegistered = true;
        CODEC.register("PIPE", PipeAsset.class, PipeAsset.CODEC);
        CODEC.register("CYLINDER", CylinderAsset.class, CylinderAsset.CODEC);
        CODEC.register("PREFAB", PrefabAsset.class, PrefabAsset.CODEC);
        CODEC.register("EMPTY_LINE", EmptyLineAsset.class, EmptyLineAsset.CODEC);
        CODEC.register("ELLIPSOID", EllipsoidAsset.class, EllipsoidAsset.CODEC);
        CODEC.register("DISTORTED", DistortedAsset.class, DistortedAsset.CODEC);
    }

    @Nonnull
    public static AssetStore<String, CaveNodeAsset, DefaultAssetMap<String, CaveNodeAsset>> getAssetStore() {
        // Looks up the store registered in AssetRegistry for this class.
        return AssetRegistry.getAssetStore(CaveNodeAsset.class);
    }

    @Override
    @Nonnull
    public String getId() {
        // Returns an empty string rather than null before the codec has assigned a key.
        return this.id == null ? "" : this.id;
    }

    @Nullable
    public String getSeedName() {
        // Raw declared or inherited value; may be null or empty. Naming decisions test both cases.
        return this.seedName;
    }

    /**
     * Convenience overload that resolves keys through the build context's resolveNode.
     */
    @Nullable
    static String findAnonymousNode(@Nonnull String entry, @Nonnull BuildContext context) {
        return findAnonymousNode(entry, context::resolveNode);
    }

    /**
     * Breadth-first search from entry along every Children node key. It returns the first
     * reachable key whose asset has a null or empty seedName, or null if every reachable node is
     * named. Keys that resolve to null are skipped rather than failing. Example: A (seed "a")
     * lists B and C, B is unnamed, and C is named; the queue yields A, then B, so the result is
     * "B".
     */
    @Nullable
    static String findAnonymousNode(@Nonnull String entry, @Nonnull Function<String, CaveNodeAsset> resolver) {
        // Keys are taken from the front and children appended at the back, which gives
        // breadth-first order.
        ArrayDeque<String> pending = new ArrayDeque<>();
        HashSet<String> visited = new HashSet<>();
        pending.add(entry);
        while (!pending.isEmpty()) {
            String key = pending.removeFirst();
            // add returns false for a key already seen. A cycle such as A -> B -> A therefore ends
            // here instead of looping forever, and a key shared by two parents is examined once.
            if (!visited.add(key)) {
                continue;
            }
            CaveNodeAsset asset = resolver.apply(key);
            if (asset == null) {
                continue;
            }
            // Same test BuildSession.build uses to pick a generated name. The node found here is
            // one that would be built under a generated name.
            if (asset.seedName == null || asset.seedName.isEmpty()) {
                return key;
            }
            // The children are queued only after the node's own check, so a named parent never
            // hides an unnamed child.
            for (ChildValue child : asset.children) {
                Collections.addAll(pending, child.nodes);
            }
        }
        return null;
    }

    /**
     * Runs on a load event. Each loaded asset's child keys are checked against the event's full
     * asset map, not just the loaded batch, so a reference to an asset loaded earlier counts as
     * present. A missing key only logs a warning. The build-time lookup in BuildSession.build is
     * where a missing node actually fails.
     */
    public static void warnMissingNodeReferences(@Nonnull LoadedAssetsEvent<String, CaveNodeAsset, DefaultAssetMap<String, CaveNodeAsset>> event) {
        DefaultAssetMap<String, CaveNodeAsset> assetMap = event.getAssetMap();
        for (CaveNodeAsset asset : event.getLoadedAssets().values()) {
            // The insertion-ordered set removes duplicates: a key missing from two child entries
            // produces one warning, and warnings come out in first-reference order.
            LinkedHashSet<String> missing = new LinkedHashSet<>();
            for (ChildValue child : asset.children) {
                for (String key : child.nodes) {
                    if (assetMap.getAsset(key) == null) {
                        missing.add(key);
                    }
                }
            }
            for (String key : missing) {
                LOGGER.at(Level.WARNING).log("Cave node asset '%s' has a missing Children.Node reference: %s. The asset remains loaded.",
                    asset.getId(), key);
            }
        }
    }

    /**
     * Collects the node keys of all child entries in declaration order, with duplicates removed.
     * The result is a read-only view over a freshly built set, so callers cannot change the asset
     * through it.
     */
    @Nonnull
    public Set<String> getChildNodeKeys() {
        LinkedHashSet<String> keys = new LinkedHashSet<>();
        for (ChildValue child : this.children) {
            Collections.addAll(keys, child.nodes);
        }
        return Collections.unmodifiableSet(keys);
    }

    /**
     * Builds the runtime node in one pass. The constructor arguments are evaluated left to right:
     * prefabs, fillings, shape, height condition, child-count bounds, covers, priority,
     * environment. The node is registered under its key, and only then are the children built. Any
     * InvalidValueException raised along the way is rethrown tagged with this asset's type label
     * and id.
     */
    @Nonnull
    private CaveNodeType buildRegistered(@Nonnull String name, @Nonnull SeedString<? extends SeedResource> nodeSeed,
                                         @Nonnull BuildSession session, @Nonnull String key) throws WorldGenCompositionException {
        // The try covers the children as well, so a failure inside a child's build can pass
        // through this handler too.
        try {
            // Every part built here receives nodeSeed, which BuildSession derived from the node
            // name. The node's random streams therefore depend on its name, not its asset key.
            CaveNodeType built = new CaveNodeType(
                name,
                this.prefabs == null ? null : this.prefabs.build(nodeSeed, session.context),
                buildFillings(nodeSeed),
                this.buildShape(nodeSeed, session.context),
                buildHeightCondition(nodeSeed, session.context),
                this.childCountBounds == null ? null : this.childCountBounds.build(nodeSeed, 0, 0),
                buildCovers(nodeSeed, session.context),
                this.priority,
                resolveEnvironment(this.environment)
            );
            // Registered before children are built so cyclic child references resolve to this node
            session.nodes.put(key, built);
            // Because the node was put into session.nodes first, a child that refers back to this
            // key, directly or through a longer cycle, gets this same instance from
            // BuildSession.build instead of recursing. Until this call returns, that instance has
            // no children set.
            built.setChildren(buildChildren(nodeSeed, session));
            return built;
        } catch (WorldGenAssetDiagnostics.InvalidValueException exception) {
            // Adds the asset label and id to the diagnostic so the message says which node asset
            // failed.
            throw exception.forAsset("CaveNodeAsset", this.id);
        }
    }

    /**
     * Each subclass turns its own shape fields into a generator. nodeSeed is the per-node seed
     * that subclasses extend with a shape-specific suffix.
     */
    @Nonnull
    protected abstract CaveNodeShapeEnum.CaveNodeShapeGenerator buildShape(@Nonnull SeedString<? extends SeedResource> nodeSeed,
                                                                           @Nonnull BuildContext context) throws WorldGenCompositionException;

    @Nonnull
    private IWeightedMap<BlockFluidEntry> buildFillings(@Nonnull SeedString<? extends SeedResource> seed) {
        WeightedMap.Builder<BlockFluidEntry> builder = WeightedMap.builder(BlockFluidEntry.EMPTY_ARRAY);
        // With no Filling, one entry with weight 1.0 is used; the field documentation calls this
        // default empty space.
        if (this.filling == null) {
            builder.put(new BlockFluidEntry(0, 0, 0), 1.0);
            return builder.build();
        }
        for (int i = 0; i < this.filling.blocks().length; i++) {
            // Block i is paired with weight i. Each block is built inside
            // WorldGenAssetDiagnostics.at with the path "Filling[i]", so a bad entry is reported
            // by its index.
            builder.put(WorldGenAssetDiagnostics.at("Filling[" + i + "]", this.filling.blocks()[i], CaveValueCodecs.BlockValue::build), this.filling.weights()[i]);
        }
        return builder.build();
    }

    @Nonnull
    private ICoordinateCondition buildHeightCondition(@Nonnull SeedString<? extends SeedResource> seed,
                                                      @Nonnull BuildContext context) throws WorldGenCompositionException {
        // No threshold means the node is allowed at any height.
        if (this.heightThreshold == null) {
            return DefaultCoordinateCondition.DEFAULT_TRUE;
        }
        // Wraps the built threshold in a coordinate condition. Prefab placement below uses the
        // random-aware HeightCondition instead.
        return new HeightThresholdCoordinateCondition(this.heightThreshold.build(seed, context));
    }

    @Nonnull
    private CaveNodeType.CaveNodeCoverEntry[] buildCovers(@Nonnull SeedString<? extends SeedResource> seed,
                                                          @Nonnull BuildContext context) throws WorldGenCompositionException {
        // Cover seed indices are optional, so the optional-index validator runs over all covers
        // before any is built.
        validateOptionalSeedIndices(this.covers, "Cave cover");
        CaveNodeType.CaveNodeCoverEntry[] built = new CaveNodeType.CaveNodeCoverEntry[this.covers.length];
        for (int i = 0; i < built.length; i++) {
            // Every cover gets the node seed unchanged; each cover value decides any further seed
            // derivation itself. The "Covers[i]" path labels errors.
            built[i] = WorldGenAssetDiagnostics.at("Covers[" + i + "]", this.covers[i], value -> value.build(seed, context));
        }
        return built;
    }

    @Nonnull
    private CaveNodeType.CaveNodeChildEntry[] buildChildren(@Nonnull SeedString<? extends SeedResource> seed,
                                                            @Nonnull BuildSession session) throws WorldGenCompositionException {
        // Child seed indices are required and are validated before any child is built.
        validateSeedIndices(this.children, "Cave child");
        CaveNodeType.CaveNodeChildEntry[] built = new CaveNodeType.CaveNodeChildEntry[this.children.length];
        for (int i = 0; i < built.length; i++) {
            built[i] = WorldGenAssetDiagnostics.at("Children[" + i + "]", this.children[i],
                value -> value.build(seed.append(".Child-" + value.seedIndex), session));
        }
        return built;
    }

    /**
     * Lookups that building needs: node assets by key, prefab suppliers by path, biome ids by zone
     * and rule, and the current zone key. The inherited PrefabPatternAsset context adds the block
     * mask, noise and category lookups that maskContext forwards.
     */
    public interface BuildContext extends PrefabPatternAsset.BuildContext {
        @Nullable CaveNodeAsset resolveNode(@Nonnull String id);

        @Nonnull WorldGenPrefabSupplier[] resolvePrefabs(@Nonnull String path);

        @Nonnull int[] resolveBiomeRule(@Nonnull String zone, @Nonnull String rule);

        @Nonnull String zoneKey();
    }

    /**
     * State for building one cave type's node graph. The nodes map memoizes built nodes by asset
     * key. A key referenced from several parents is built once and shared, and cyclic references
     * terminate.
     */
    static final class BuildSession {
        /**
         * Base seed for every node in this session; each node adds ".CaveNodeType-" plus its name.
         */
        private final SeedString<? extends SeedResource> caveTypeSeed;
        private final BuildContext context;
        /**
         * Generator for unique names, given to unnamed nodes.
         */
        private final CaveConfig.UniqueNameContext names;
        private final Map<String, CaveNodeType> nodes = new HashMap<>();

        BuildSession(@Nonnull SeedString<? extends SeedResource> caveTypeSeed, @Nonnull BuildContext context,
                     @Nonnull CaveConfig.UniqueNameContext names) {
            this.caveTypeSeed = caveTypeSeed;
            this.context = context;
            this.names = names;
        }

        /**
         * Used for the entry node. It differs from buildChild only in the prefix for a generated
         * name, so both share the same memo map.
         */
        @Nonnull
        CaveNodeType buildEntry(@Nonnull String key) throws WorldGenCompositionException {
            return build(key, "CaveType#");
        }

        /**
         * Used for child references; unnamed children get names built from the child prefix.
         */
        @Nonnull
        CaveNodeType buildChild(@Nonnull String key) throws WorldGenCompositionException {
            return build(key, "ChildCaveType#");
        }

        @Nonnull
        private CaveNodeType build(@Nonnull String key, @Nonnull String generatedPrefix) throws WorldGenCompositionException {
            // A memo hit returns the shared instance, even one whose own build is still in
            // progress higher up the call stack.
            CaveNodeType existing = this.nodes.get(key);
            if (existing != null) {
                return existing;
            }
            CaveNodeAsset asset = this.context.resolveNode(key);
            if (asset == null) {
                // A missing key fails the build here, unlike the load-time check, which only
                // warns.
                throw WorldGenAssetDiagnostics.invalid("Children.Node", "Cave node asset does not exist: " + key);
            }
            // Picks the declared seedName, or a generated unique name when it is null or empty.
            // The node seed is then caveTypeSeed + ".CaveNodeType-" + name; for example, seedName
            // "Tunnel" gives caveTypeSeed + ".CaveNodeType-Tunnel".
            String name = asset.seedName == null || asset.seedName.isEmpty() ? this.names.getUniqueName(generatedPrefix) : asset.seedName;
            return asset.buildRegistered(name, this.caveTypeSeed.append(".CaveNodeType-" + name), this, key);
        }
    }

    /**
     * Lets SeedIndexValidator check arrays of different entry classes whose seed index is
     * required.
     */
    interface IndexedValue {
        int seedIndex();
    }

    /**
     * Same as IndexedValue for entries whose seed index may be absent (null).
     */
    interface OptionalIndexedValue {
        @Nullable Integer seedIndex();
    }

    static void validateSeedIndices(@Nonnull IndexedValue[] values, @Nonnull String name) {
        // The checks themselves live in SeedIndexValidator; the label is passed through with the
        // values.
        SeedIndexValidator.validate(values, IndexedValue::seedIndex, name);
    }

    static void validateOptionalSeedIndices(@Nonnull OptionalIndexedValue[] values, @Nonnull String name) {
        // Optional-index counterpart of validateSeedIndices, also delegating to
        // SeedIndexValidator.
        SeedIndexValidator.validateOptional(values, OptionalIndexedValue::seedIndex, name);
    }

    /**
     * Turns an Environment key into its asset-map index. Null returns Integer.MIN_VALUE, which is
     * also what getIndex returns for an unknown key. A key that is named but unknown throws
     * instead of quietly becoming that value.
     */
    private static int resolveEnvironment(@Nullable String key) {
        if (key == null) {
            return Integer.MIN_VALUE;
        }
        int index = Environment.getAssetMap().getIndex(key);
        if (index == Integer.MIN_VALUE) {
            throw WorldGenAssetDiagnostics.invalid("Environment", "Environment does not exist: " + key);
        }
        return index;
    }

    /**
     * Builds a biome-id condition from rule names. Null or empty rules mean any biome is allowed.
     * Each rule is resolved in the current zone, a rule matching no biome throws, and negative ids
     * are dropped. Example: rules "A" -> [3, -1] and "B" -> [5] give the set {3, 5}. If every id
     * was negative, the result is again always true.
     */
    @Nonnull
    private static IIntCondition buildBiomeMask(@Nonnull SeedString<? extends SeedResource> parentSeed,
                                                @Nonnull BuildContext context,
                                                @Nonnull String maskName,
                                                @Nullable String[] rules) {
        if (rules == null) {
            return ConstantIntCondition.DEFAULT_TRUE;
        }
        if (rules.length == 0) {
            return ConstantIntCondition.DEFAULT_TRUE;
        }
        IntOpenHashSet ids = new IntOpenHashSet();
        for (String rule : rules) {
            // All rules resolve against the same zone, taken from the context for each rule.
            int[] resolved = context.resolveBiomeRule(context.zoneKey(), rule);
            if (resolved.length == 0) {
                throw WorldGenAssetDiagnostics.invalid("BiomeMask", "Biome rule does not match any biome: " + rule);
            }
            for (int id : resolved) {
                if (id >= 0) {
                    ids.add(id);
                }
            }
        }
        return ids.isEmpty() ? ConstantIntCondition.DEFAULT_TRUE : new HashSetIntCondition(ids);
    }

    @Nonnull
    private static NoiseProperty buildNoise(@Nonnull String key,
                                            @Nonnull SeedString<? extends SeedResource> seed,
                                            @Nonnull BuildContext context) throws WorldGenCompositionException {
        // Resolves a noise asset by key and fails with a diagnostic if it is missing.
        NoiseAsset asset = context.resolveNoise(key);
        if (asset == null) {
            throw WorldGenAssetDiagnostics.invalid("Noise", "Noise asset does not exist: " + key);
        }
        // Passes the context's noise resolver along so the noise being built can resolve further
        // noise references.
        return asset.build(seed, context::resolveNoise);
    }

    /**
     * Validates a three-number vector field. Null yields a fresh zero vector, any length other
     * than three throws with the field name, and a valid array is returned as the same object, not
     * a copy.
     */
    @Nonnull
    static double[] vector(@Nullable double[] value, @Nonnull String field) {
        if (value == null) {
            return new double[] {0.0, 0.0, 0.0};
        }
        if (value.length != 3) {
            throw WorldGenAssetDiagnostics.invalid(field, field + " must contain three numbers");
        }
        return value;
    }

    /**
     * Null check that throws a diagnostic naming the absent field; otherwise returns the value
     * unchanged.
     */
    @Nonnull
    private static <T> T required(@Nullable T value, @Nonnull String field) {
        if (value == null) {
            throw WorldGenAssetDiagnostics.invalid(field, "Cave node asset has no " + field + " value");
        }
        return value;
    }

    /**
     * Pipe-shaped node. Radius falls back to 3 and 3, Length to 5 and 15, and MiddleRadius is
     * omitted when absent. All three ranges are built from the same ".PipeCaveNodeShapeGenerator"
     * seed string.
     */
    public static final class PipeAsset extends CaveNodeAsset {
        public static final BuilderCodec<PipeAsset> CODEC = BuilderCodec.builder(PipeAsset.class, PipeAsset::new, ABSTRACT_CODEC)
            .appendInherited(new KeyedCodec<>("Radius", CaveValueCodecs.RANGE), (t, r) -> t.radius = r, t -> t.radius, (t, p) -> t.radius = p.radius)
            .documentation("The random end radius in blocks. The default is 3.").add()
            .appendInherited(new KeyedCodec<>("MiddleRadius", CaveValueCodecs.RANGE), (t, r) -> t.middleRadius = r, t -> t.middleRadius, (t, p) -> t.middleRadius = p.middleRadius)
            .documentation("The optional random middle radius in blocks.").add()
            .appendInherited(new KeyedCodec<>("Length", CaveValueCodecs.RANGE), (t, l) -> t.length = l, t -> t.length, (t, p) -> t.length = p.length)
            .documentation("The random node length in blocks. The default range is 5 through 15.").add()
            .appendInherited(new KeyedCodec<>("InheritParentRadius", Codec.BOOLEAN), (t, i) -> t.inheritParentRadius = i, t -> t.inheritParentRadius, (t, p) -> t.inheritParentRadius = p.inheritParentRadius)
            .documentation("Whether the shape starts with its parent radius. The default is true.").add()
            .build();
        @Nullable private CaveValueCodecs.RangeValue radius;
        @Nullable private CaveValueCodecs.RangeValue middleRadius;
        @Nullable private CaveValueCodecs.RangeValue length;
        /**
         * Defaults to true, matching the field documentation; the codec only overwrites it when
         * the key is present or inherited.
         */
        private boolean inheritParentRadius = true;

        @Nonnull
        @Override
        protected CaveNodeShapeEnum.CaveNodeShapeGenerator buildShape(@Nonnull SeedString<? extends SeedResource> nodeSeed,
                                                                      @Nonnull BuildContext context) {
            SeedString<?> seed = nodeSeed.append(".PipeCaveNodeShapeGenerator");
            // range(null) yields an empty RangeValue, so an absent Radius or Length still builds,
            // using the fallback numbers given here as min and max, as the field documentation
            // describes.
            return new PipeCaveNodeShape.PipeCaveNodeShapeGenerator(range(this.radius).build(seed, 3, 3),
                this.middleRadius == null ? null : this.middleRadius.build(seed, 0, 0),
                range(this.length).build(seed, 5, 15), this.inheritParentRadius);
        }
    }

    /**
     * Cylinder-shaped node with the same fields and fallbacks as PipeAsset; only the generator
     * class and the seed suffix differ.
     */
    public static final class CylinderAsset extends CaveNodeAsset {
        public static final BuilderCodec<CylinderAsset> CODEC = BuilderCodec.builder(CylinderAsset.class, CylinderAsset::new, ABSTRACT_CODEC)
            .appendInherited(new KeyedCodec<>("Radius", CaveValueCodecs.RANGE), (t, r) -> t.radius = r, t -> t.radius, (t, p) -> t.radius = p.radius)
            .documentation("The random end radius in blocks. The default is 3.").add()
            .appendInherited(new KeyedCodec<>("MiddleRadius", CaveValueCodecs.RANGE), (t, r) -> t.middleRadius = r, t -> t.middleRadius, (t, p) -> t.middleRadius = p.middleRadius)
            .documentation("The optional random middle radius in blocks.").add()
            .appendInherited(new KeyedCodec<>("Length", CaveValueCodecs.RANGE), (t, l) -> t.length = l, t -> t.length, (t, p) -> t.length = p.length)
            .documentation("The random node length in blocks. The default range is 5 through 15.").add()
            .appendInherited(new KeyedCodec<>("InheritParentRadius", Codec.BOOLEAN), (t, i) -> t.inheritParentRadius = i, t -> t.inheritParentRadius, (t, p) -> t.inheritParentRadius = p.inheritParentRadius)
            .documentation("Whether the shape starts with its parent radius. The default is true.").add()
            .build();
        @Nullable private CaveValueCodecs.RangeValue radius;
        @Nullable private CaveValueCodecs.RangeValue middleRadius;
        @Nullable private CaveValueCodecs.RangeValue length;
        private boolean inheritParentRadius = true;

        @Nonnull
        @Override
        protected CaveNodeShapeEnum.CaveNodeShapeGenerator buildShape(@Nonnull SeedString<? extends SeedResource> nodeSeed,
                                                                      @Nonnull BuildContext context) {
            SeedString<?> seed = nodeSeed.append(".CylinderCaveNodeShapeGenerator");
            // Radius falls back to 3 and 3, Length to 5 and 15, and a missing MiddleRadius passes
            // null.
            return new CylinderCaveNodeShape.CylinderCaveNodeShapeGenerator(range(this.radius).build(seed, 3, 3),
                this.middleRadius == null ? null : this.middleRadius.build(seed, 0, 0),
                range(this.length).build(seed, 5, 15), this.inheritParentRadius);
        }
    }

    /**
     * Node whose shape comes from prefabs. Prefab is a required key, and Mask with MaskCacheKey
     * optionally restricts carving to a Replacement block mask.
     */
    public static final class PrefabAsset extends CaveNodeAsset {
        public static final BuilderCodec<PrefabAsset> CODEC = BuilderCodec.builder(PrefabAsset.class, PrefabAsset::new, ABSTRACT_CODEC)
            .appendInherited(new KeyedCodec<>("Prefab", Codec.STRING_ARRAY, true), (t, p) -> t.prefab = p, t -> t.prefab, (t, p) -> t.prefab = p.prefab)
            .documentation("The prefab references used to carve this cave node. At least one reference must resolve.").add()
            .appendInherited(new KeyedCodec<>("Mask", BlockMask.CHILD_ASSET_CODEC), (t, m) -> t.mask = m, t -> t.mask, (t, p) -> t.mask = p.mask)
            .documentation("The optional Replacement block mask key or inline asset used for prefab carving.").add()
            .appendInherited(new KeyedCodec<>("MaskCacheKey", Codec.STRING), (t, k) -> t.maskCacheKey = k, t -> t.maskCacheKey, (t, p) -> t.maskCacheKey = p.maskCacheKey)
            .documentation("The optional cache key shared by equivalent prefab masks.").add()
            .build();
        /**
         * Starts empty, so an asset without prefab references reaches the no-suppliers error in
         * buildShape.
         */
        private String[] prefab = new String[0];
        @Nullable private String mask;
        @Nullable private String maskCacheKey;

        @Nonnull
        @Override
        protected CaveNodeShapeEnum.CaveNodeShapeGenerator buildShape(@Nonnull SeedString<? extends SeedResource> nodeSeed,
                                                                      @Nonnull BuildContext context) {
            SeedString<?> seed = nodeSeed.append(".PrefabCaveNodeShapeGenerator");
            // Each reference may resolve to several suppliers, and all of them go into one pool.
            // References that resolve to nothing are allowed as long as at least one supplier is
            // found overall.
            ArrayList<WorldGenPrefabSupplier> suppliers = new ArrayList<>();
            for (String key : this.prefab) {
                WorldGenPrefabSupplier[] resolved = context.resolvePrefabs(key);
                Collections.addAll(suppliers, resolved);
            }
            // Fails only when the pooled list is empty, either because Prefab is empty or because
            // no reference resolved.
            if (suppliers.isEmpty()) {
                throw WorldGenAssetDiagnostics.invalid("Prefab", "Prefab cave node has no resolved prefabs");
            }
            return new PrefabCaveNodeShape.PrefabCaveNodeShapeGenerator(
                suppliers,
                this.mask == null ? BlockMaskCondition.DEFAULT_TRUE
                    : BlockMaskResolver.replacement(this.mask, seed, maskContext(context, this.maskCacheKey))
            );
        }
    }

    /**
     * Node whose shape is an empty line; only Length is configurable, falling back to 0 and 0.
     */
    public static final class EmptyLineAsset extends CaveNodeAsset {
        public static final BuilderCodec<EmptyLineAsset> CODEC = BuilderCodec.builder(EmptyLineAsset.class, EmptyLineAsset::new, ABSTRACT_CODEC)
            .appendInherited(new KeyedCodec<>("Length", CaveValueCodecs.RANGE), (t, l) -> t.length = l, t -> t.length, (t, p) -> t.length = p.length)
            .documentation("The random empty-line length in blocks. The default is zero.").add()
            .build();
        @Nullable private CaveValueCodecs.RangeValue length;

        @Nonnull
        @Override
        protected CaveNodeShapeEnum.CaveNodeShapeGenerator buildShape(@Nonnull SeedString<? extends SeedResource> nodeSeed,
                                                                      @Nonnull BuildContext context) {
            SeedString<?> seed = nodeSeed.append(".EmptyLineCaveNodeShapeGenerator");
            return new EmptyLineCaveNodeShape.EmptyLineCaveNodeShapeGenerator(range(this.length).build(seed, 0, 0));
        }
    }

    /**
     * Ellipsoid node. A common Radius replaces the three axis radii; without it all three axes are
     * required. Each range falls back to 5 and 5 when its bounds are missing.
     */
    public static final class EllipsoidAsset extends CaveNodeAsset {
        public static final BuilderCodec<EllipsoidAsset> CODEC = BuilderCodec.builder(EllipsoidAsset.class, EllipsoidAsset::new, ABSTRACT_CODEC)
            .appendInherited(new KeyedCodec<>("Radius", CaveValueCodecs.RANGE), (t, r) -> t.radius = r, t -> t.radius, (t, p) -> t.radius = p.radius)
            .documentation("The common random radius for all axes, in blocks. When present, it overrides RadiusX, RadiusY, and RadiusZ.").add()
            .appendInherited(new KeyedCodec<>("RadiusX", CaveValueCodecs.RANGE), (t, r) -> t.radiusX = r, t -> t.radiusX, (t, p) -> t.radiusX = p.radiusX)
            .documentation("The random X radius in blocks. It is required when Radius is absent.").add()
            .appendInherited(new KeyedCodec<>("RadiusY", CaveValueCodecs.RANGE), (t, r) -> t.radiusY = r, t -> t.radiusY, (t, p) -> t.radiusY = p.radiusY)
            .documentation("The random Y radius in blocks. It is required when Radius is absent.").add()
            .appendInherited(new KeyedCodec<>("RadiusZ", CaveValueCodecs.RANGE), (t, r) -> t.radiusZ = r, t -> t.radiusZ, (t, p) -> t.radiusZ = p.radiusZ)
            .documentation("The random Z radius in blocks. It is required when Radius is absent.").add()
            .build();
        @Nullable private CaveValueCodecs.RangeValue radius;
        @Nullable private CaveValueCodecs.RangeValue radiusX;
        @Nullable private CaveValueCodecs.RangeValue radiusY;
        @Nullable private CaveValueCodecs.RangeValue radiusZ;

        @Nonnull
        @Override
        protected CaveNodeShapeEnum.CaveNodeShapeGenerator buildShape(@Nonnull SeedString<? extends SeedResource> nodeSeed,
                                                                      @Nonnull BuildContext context) {
            SeedString<?> seed = nodeSeed.append(".EllipsoidCaveNodeShapeGenerator");
            if (this.radius != null) {
                // The single built range object is passed for all three axes, and RadiusX, RadiusY
                // and RadiusZ are not read at all.
                IDoubleRange built = this.radius.build(seed, 5, 5);
                return new EllipsoidCaveNodeShape.EllipsoidCaveNodeShapeGenerator(built, built, built);
            }
            // required throws naming the first absent axis in X, Y, Z order.
            return new EllipsoidCaveNodeShape.EllipsoidCaveNodeShapeGenerator(
                required(this.radiusX, "RadiusX").build(seed, 5, 5),
                required(this.radiusY, "RadiusY").build(seed, 5, 5),
                required(this.radiusZ, "RadiusZ").build(seed, 5, 5)
            );
        }
    }

    /**
     * Node built by a named distorted-shape factory, with width, height and length ranges,
     * optional middle sizes, noise distortion and an interpolation mode. Each RadiusX, RadiusY or
     * RadiusZ field takes precedence over Width, Height or Length.
     */
    public static final class DistortedAsset extends CaveNodeAsset {
        public static final BuilderCodec<DistortedAsset> CODEC = BuilderCodec.builder(DistortedAsset.class, DistortedAsset::new, ABSTRACT_CODEC)
            .appendInherited(new KeyedCodec<>("Shape", Codec.STRING), (t, s) -> t.shape = s, t -> t.shape, (t, p) -> t.shape = p.shape)
            .documentation("The distorted shape factory name. If absent, the default factory is used.").add()
            .appendInherited(new KeyedCodec<>("Width", CaveValueCodecs.RANGE), (t, v) -> t.width = v, t -> t.width, (t, p) -> t.width = p.width)
            .documentation("The random shape width in blocks. RadiusX overrides this field.").add()
            .appendInherited(new KeyedCodec<>("Height", CaveValueCodecs.RANGE), (t, v) -> t.height = v, t -> t.height, (t, p) -> t.height = p.height)
            .documentation("The random shape height in blocks. RadiusY overrides this field.").add()
            .appendInherited(new KeyedCodec<>("MiddleWidth", CaveValueCodecs.RANGE), (t, v) -> t.middleWidth = v, t -> t.middleWidth, (t, p) -> t.middleWidth = p.middleWidth)
            .documentation("The optional random middle width in blocks.").add()
            .appendInherited(new KeyedCodec<>("MiddleHeight", CaveValueCodecs.RANGE), (t, v) -> t.middleHeight = v, t -> t.middleHeight, (t, p) -> t.middleHeight = p.middleHeight)
            .documentation("The optional random middle height in blocks.").add()
            .appendInherited(new KeyedCodec<>("Length", CaveValueCodecs.RANGE), (t, v) -> t.length = v, t -> t.length, (t, p) -> t.length = p.length)
            .documentation("The optional random shape length in blocks. RadiusZ overrides this field.").add()
            .appendInherited(new KeyedCodec<>("RadiusX", CaveValueCodecs.RANGE), (t, v) -> t.radiusX = v, t -> t.radiusX, (t, p) -> t.radiusX = p.radiusX)
            .documentation("The random X radius in blocks, overriding Width.").add()
            .appendInherited(new KeyedCodec<>("RadiusY", CaveValueCodecs.RANGE), (t, v) -> t.radiusY = v, t -> t.radiusY, (t, p) -> t.radiusY = p.radiusY)
            .documentation("The random Y radius in blocks, overriding Height.").add()
            .appendInherited(new KeyedCodec<>("RadiusZ", CaveValueCodecs.RANGE), (t, v) -> t.radiusZ = v, t -> t.radiusZ, (t, p) -> t.radiusZ = p.radiusZ)
            .documentation("The random Z radius in blocks, overriding Length.").add()
            .appendInherited(new KeyedCodec<>("InheritParentRadius", Codec.BOOLEAN), (t, v) -> t.inheritParentRadius = v, t -> t.inheritParentRadius, (t, p) -> t.inheritParentRadius = p.inheritParentRadius)
            .documentation("Whether the shape starts with its parent radius. The default is true.").add()
            .appendInherited(new KeyedCodec<>("Distortion", ShapeDistortionValue.CODEC), (t, v) -> t.distortion = v, t -> t.distortion, (t, p) -> t.distortion = p.distortion)
            .documentation("The optional noises that distort the shape width, floor, and ceiling.").add()
            .appendInherited(new KeyedCodec<>("Interpolation", Codec.STRING), (t, i) -> t.interpolation = i, t -> t.interpolation, (t, p) -> t.interpolation = p.interpolation)
            .documentation("The shape interpolation mode. The default is LINEAR.").add()
            .build();
        @Nullable private String shape;
        @Nullable private CaveValueCodecs.RangeValue width;
        @Nullable private CaveValueCodecs.RangeValue height;
        @Nullable private CaveValueCodecs.RangeValue middleWidth;
        @Nullable private CaveValueCodecs.RangeValue middleHeight;
        @Nullable private CaveValueCodecs.RangeValue length;
        @Nullable private CaveValueCodecs.RangeValue radiusX;
        @Nullable private CaveValueCodecs.RangeValue radiusY;
        @Nullable private CaveValueCodecs.RangeValue radiusZ;
        /**
         * Defaults to true like the other shapes; it goes straight into the generator.
         */
        private boolean inheritParentRadius = true;
        @Nullable private ShapeDistortionValue distortion;
        @Nullable private String interpolation;

        @Nonnull
        @Override
        protected CaveNodeShapeEnum.CaveNodeShapeGenerator buildShape(@Nonnull SeedString<? extends SeedResource> nodeSeed,
                                                                      @Nonnull BuildContext context) throws WorldGenCompositionException {
            SeedString<?> seed = nodeSeed.append(".DistortedCaveNodeShape");
            // An absent Shape uses the default factory. A name the registry does not know gives
            // null and fails below, with the name in the message.
            DistortedShape.Factory factory = this.shape == null ? DistortedShapes.getDefault() : DistortedShapes.getByName(this.shape);
            if (factory == null) {
                throw WorldGenAssetDiagnostics.invalid("Distorted", "Distorted cave shape does not exist: " + this.shape);
            }
            // RadiusX wins over Width. Whichever is used, or an empty range when both are absent,
            // falls back to 3 and 3.
            IDoubleRange builtWidth = (this.radiusX == null ? range(this.width) : this.radiusX).build(seed, 3, 3);
            IDoubleRange builtHeight = (this.radiusY == null ? range(this.height) : this.radiusY).build(seed, 3, 3);
            // Length differs from width and height: RadiusZ is built with fallback 3 and 3,
            // otherwise Length with fallback 5 and 15, and with neither present the generator gets
            // a null length.
            IDoubleRange builtLength = this.radiusZ != null ? this.radiusZ.build(seed, 3, 3)
                : this.length == null ? null : this.length.build(seed, 5, 15);
            return new DistortedCaveNodeShape.DistortedCaveNodeShapeGenerator(
                factory,
                builtWidth,
                builtHeight,
                this.middleWidth == null ? null : this.middleWidth.build(seed, 0, 0),
                this.middleHeight == null ? null : this.middleHeight.build(seed, 0, 0),
                builtLength,
                this.inheritParentRadius,
                this.distortion == null ? ShapeDistortion.DEFAULT : this.distortion.build(seed, context),
                this.interpolation == null ? GeneralNoise.InterpolationMode.LINEAR.function
                    : WorldGenAssetDiagnostics.enumValue(GeneralNoise.InterpolationMode.class, this.interpolation, "Interpolation").function
            );
        }
    }

    /**
     * One weighted cover block or fluid with a vertical offset. The Block and Fluid setters each
     * rebuild the BlockValue record while keeping the other part, so either key may arrive first
     * and both survive.
     */
    public static final class CaveCoverBlockValue {
        public static final BuilderCodec<CaveCoverBlockValue> CODEC = BuilderCodec.builder(CaveCoverBlockValue.class, CaveCoverBlockValue::new)
            .append(new KeyedCodec<>("Block", Codec.STRING), (v, b) -> v.block = new CaveValueCodecs.BlockValue(b, v.block.fluid()), v -> v.block.block())
            .documentation("The block placed by this weighted cave-cover entry.").add()
            .append(new KeyedCodec<>("Fluid", Codec.STRING), (v, f) -> v.block = new CaveValueCodecs.BlockValue(v.block.block(), f), v -> v.block.fluid())
            .documentation("The fluid placed by this weighted cave-cover entry.").add()
            .append(new KeyedCodec<>("Weight", Codec.DOUBLE), (v, w) -> v.weight = w, v -> v.weight)
            .documentation("The relative selection weight of this cover entry. The default is 1.").add()
            .append(new KeyedCodec<>("Offset", CaveValueCodecs.TRUNCATING_INTEGER), (v, o) -> v.offset = o, v -> v.offset)
            .documentation("The vertical placement offset in blocks. The default is zero.").add()
            .build();
        /**
         * Starts with both parts null, so a cover that gives only Block or only Fluid leaves the
         * other null.
         */
        CaveValueCodecs.BlockValue block = new CaveValueCodecs.BlockValue(null, null);
        /**
         * Default selection weight when Weight is absent.
         */
        double weight = 1.0;
        /**
         * Vertical offset in blocks, zero unless given.
         */
        int offset;
    }

    /**
     * One weighted pool of cave prefabs plus its placement config. Its SeedIndex is required and
     * feeds the entry's seed.
     */
    public static final class CavePrefabValue implements IndexedValue {
        public static final BuilderCodec<CavePrefabValue> CODEC = BuilderCodec.builder(CavePrefabValue.class, CavePrefabValue::new)
            .append(new KeyedCodec<>("SeedIndex", CaveValueCodecs.TRUNCATING_INTEGER, true), (v, i) -> v.seedIndex = i, v -> v.seedIndex)
            .documentation("The preserved index used to replay the legacy cave-prefab seed. Keep converted values unique and nonnegative.").add()
            .append(new KeyedCodec<>("Prefab", Codec.STRING_ARRAY, true), (v, p) -> v.prefab = p, v -> v.prefab)
            .documentation("The prefab references available to this entry.").add()
            .append(new KeyedCodec<>("Weight", Codec.DOUBLE_ARRAY), (v, w) -> v.weight = w, v -> v.weight)
            .documentation("The selection weights corresponding by index to Prefab entries. The default weight is 1.").add()
            .append(new KeyedCodec<>("Config", CavePrefabConfigValue.CODEC, true), (v, c) -> v.config = c, v -> v.config)
            .documentation("The placement configuration for this cave-prefab entry.").add()
            .build();
        /**
         * -1 marks "not decoded"; the key is required, so decoding normally replaces it before
         * validation.
         */
        private int seedIndex = -1;
        private String[] prefab = new String[0];
        @Nullable private double[] weight;
        @Nullable private CavePrefabConfigValue config;

        @Override
        public int seedIndex() {
            return this.seedIndex;
        }

        @Nonnull
        CavePrefabContainer.CavePrefabEntry build(@Nonnull SeedString<? extends SeedResource> parentSeed,
                                                  @Nonnull BuildContext context) throws WorldGenCompositionException {
            // The seed adds "-" plus the seed index, then ".CavePrefabEntry". Index 4 gives
            // parentSeed + "-4.CavePrefabEntry", so the entry's randomness follows its declared
            // index.
            SeedString<?> seed = parentSeed.append("-" + this.seedIndex).append(".CavePrefabEntry");
            // When Weight is present it must pair one-to-one with Prefab; three prefabs with two
            // weights throws.
            if (this.weight != null && this.weight.length != this.prefab.length) {
                throw WorldGenAssetDiagnostics.invalid("Prefabs.Weight", "Cave prefab Prefab and Weight must have equal lengths");
            }
            WeightedMap.Builder<WorldGenPrefabSupplier> prefabs = WeightedMap.builder(WorldGenPrefabSupplier.EMPTY_ARRAY);
            for (int i = 0; i < this.prefab.length; i++) {
                // A reference resolving to several suppliers contributes all of them, and
                // resolution errors are labelled "Prefab[i]".
                WorldGenPrefabSupplier[] suppliers = WorldGenAssetDiagnostics.at("Prefab[" + i + "]", this.prefab[i], context::resolvePrefabs);
                if (suppliers.length == 0) {
                    throw WorldGenAssetDiagnostics.invalid("Prefab", "Prefab does not resolve: " + this.prefab[i]);
                }
                // An explicit weight is split evenly across the reference's suppliers, so the
                // reference keeps its total share: weight 6.0 with 3 suppliers gives 2.0 each.
                // Without Weight, every supplier gets 1.0 regardless of how many a reference
                // resolved to.
                double entryWeight = this.weight == null ? 1.0 : this.weight[i] / suppliers.length;
                for (WorldGenPrefabSupplier supplier : suppliers) {
                    prefabs.put(supplier, entryWeight);
                }
            }
            // The loop does nothing for an empty Prefab array, so that case is caught here, after
            // the loop.
            if (this.prefab.length == 0) {
                throw WorldGenAssetDiagnostics.invalid("Prefabs.Prefab", "Cave prefab entry has no prefabs");
            }
            // Config is required; its placement settings are built under the entry seed.
            return new CavePrefabContainer.CavePrefabEntry(prefabs.build(), required(this.config, "Prefabs.Config").build(seed, context));
        }
    }

    /**
     * Placement settings for one cave-prefab entry: rotations, surface, biome and block masks,
     * attempt count, displacement, noise mask and height threshold. Every absent field has a
     * documented default.
     */
    public static final class CavePrefabConfigValue {
        public static final BuilderCodec<CavePrefabConfigValue> CODEC = BuilderCodec.builder(CavePrefabConfigValue.class, CavePrefabConfigValue::new)
            .append(new KeyedCodec<>("Rotations", Codec.STRING_ARRAY), (v, r) -> v.rotations = r, v -> v.rotations)
            .documentation("The allowed prefab rotations. If absent, all rotations are allowed.").add()
            .append(new KeyedCodec<>("Placement", Codec.STRING), (v, p) -> v.placement = p, v -> v.placement)
            .documentation("The cave surface used for prefab placement. The default is the cave placement default.").add()
            .append(new KeyedCodec<>("BiomeMask", Codec.STRING_ARRAY), (v, m) -> v.biomeMask = m, v -> v.biomeMask)
            .documentation("The optional biome rules allowed for cave-prefab placement.").add()
            .append(new KeyedCodec<>("Mask", BlockMask.CHILD_ASSET_CODEC), (v, m) -> v.mask = m, v -> v.mask)
            .documentation("The optional Replacement block mask key or inline asset used for placement.").add()
            .append(new KeyedCodec<>("MaskCacheKey", Codec.STRING), (v, k) -> v.maskCacheKey = k, v -> v.maskCacheKey)
            .documentation("The optional cache key shared by equivalent placement masks.").add()
            .append(new KeyedCodec<>("Iterations", CaveValueCodecs.RANGE), (v, r) -> v.iterations = r, v -> v.iterations)
            .documentation("The random number of placement attempts. The default is 5.").add()
            .append(new KeyedCodec<>("Displacement", CaveValueCodecs.RANGE), (v, r) -> v.displacement = r, v -> v.displacement)
            .documentation("The random coordinate displacement in blocks. The default is zero.").add()
            .append(new KeyedCodec<>("NoiseMask", NoiseConditionValue.CODEC), (v, n) -> v.noiseMask = n, v -> v.noiseMask)
            .documentation("The optional noise condition for placement.").add()
            .append(new KeyedCodec<>("HeightThreshold", PrefabPatternAsset.HEIGHT_THRESHOLD_CODEC), (v, h) -> v.heightThreshold = h, v -> v.heightThreshold)
            .documentation("The optional world-height condition for placement.").add()
            .build();
        @Nullable private String[] rotations;
        @Nullable private String placement;
        @Nullable private String[] biomeMask;
        @Nullable private String mask;
        @Nullable private String maskCacheKey;
        @Nullable private CaveValueCodecs.RangeValue iterations;
        @Nullable private CaveValueCodecs.RangeValue displacement;
        @Nullable private NoiseConditionValue noiseMask;
        @Nullable private HeightThresholdValue heightThreshold;

        @Nonnull
        private CavePrefabContainer.CavePrefabEntry.CavePrefabConfig build(@Nonnull SeedString<? extends SeedResource> parentSeed,
                                                                           @Nonnull BuildContext context) throws WorldGenCompositionException {
            // All parts below are built from this one ".CavePrefabConfig" seed string.
            SeedString<?> seed = parentSeed.append(".CavePrefabConfig");
            // Absent Rotations allows every value in PrefabRotation.VALUES. A present list gets
            // its own array of the same length, filled below.
            PrefabRotation[] builtRotations = this.rotations == null
                ? PrefabRotation.VALUES
                : new PrefabRotation[this.rotations.length];
            if (this.rotations != null) {
                // An explicit empty list is rejected rather than meaning "no rotation allowed".
                if (this.rotations.length == 0) {
                    throw WorldGenAssetDiagnostics.invalid("Prefabs.Rotations", "Cave prefab Rotations must not be empty");
                }
                for (int i = 0; i < this.rotations.length; i++) {
                    // Names are parsed as PrefabRotation constants; a bad name is reported as
                    // "Rotations[i]".
                    builtRotations[i] = WorldGenAssetDiagnostics.enumValue(PrefabRotation.class, this.rotations[i], "Rotations[" + i + "]");
                }
            }
            // Absent Placement uses CavePrefabPlacement.DEFAULT; otherwise the name is parsed as
            // an enum constant.
            CavePrefabPlacement builtPlacement = this.placement == null ? CavePrefabPlacement.DEFAULT
                : WorldGenAssetDiagnostics.enumValue(CavePrefabPlacement.class, this.placement, "Placement");
            // Null or empty BiomeMask rules allow every biome; see buildBiomeMask.
            IIntCondition builtBiomeMask = buildBiomeMask(seed, context, "Prefab", this.biomeMask);
            // Same mask handling as PrefabAsset: always true when absent, otherwise a Replacement
            // mask that uses this config's MaskCacheKey.
            BlockMaskCondition builtBlockMask = this.mask == null ? BlockMaskCondition.DEFAULT_TRUE
                : BlockMaskResolver.replacement(this.mask, seed, maskContext(context, this.maskCacheKey));
            // Attempts fall back to 5 and 5 when Iterations or its bounds are absent.
            IDoubleRange builtIterations = range(this.iterations).build(seed, 5, 5);
            // Zero displacement unless Displacement is given, in which case a range-based supplier
            // with fallback 0 and 0 is used.
            IDoubleCoordinateHashSupplier builtDisplacement = ConstantDoubleCoordinateHashSupplier.ZERO;
            if (this.displacement != null) {
                builtDisplacement = new DoubleRangeCoordinateHashSupplier(this.displacement.build(seed, 0, 0));
            }
            // Without NoiseMask, NoiseConditionValue builds its own default condition from the
            // seed.
            ICoordinateCondition builtNoise = this.noiseMask == null
                ? NoiseConditionValue.buildDefault(seed)
                : this.noiseMask.build(seed, context);
            // This uses the random-aware HeightCondition, unlike the node-level threshold, which
            // uses HeightThresholdCoordinateCondition.
            ICoordinateRndCondition builtHeight = this.heightThreshold == null
                ? DefaultCoordinateRndCondition.DEFAULT_TRUE
                : new HeightCondition(this.heightThreshold.build(seed, context));
            return new CavePrefabContainer.CavePrefabEntry.CavePrefabConfig(
                builtRotations,
                builtPlacement,
                builtBiomeMask,
                builtBlockMask,
                builtIterations,
                builtDisplacement,
                builtNoise,
                builtHeight
            );
        }
    }

    /**
     * Up to three noise references that distort a distorted shape's width, floor and ceiling.
     * Absent ones reach ShapeDistortion.of as null.
     */
    public static final class ShapeDistortionValue {
        public static final BuilderCodec<ShapeDistortionValue> CODEC = BuilderCodec.builder(ShapeDistortionValue.class, ShapeDistortionValue::new)
            .append(new KeyedCodec<>("Width", NoiseAsset.CHILD_ASSET_CODEC), (v, n) -> v.width = n, v -> v.width)
            .documentation("The optional noise that distorts shape width.").add()
            .append(new KeyedCodec<>("Floor", NoiseAsset.CHILD_ASSET_CODEC), (v, n) -> v.floor = n, v -> v.floor)
            .documentation("The optional noise that distorts the shape floor.").add()
            .append(new KeyedCodec<>("Ceiling", NoiseAsset.CHILD_ASSET_CODEC), (v, n) -> v.ceiling = n, v -> v.ceiling)
            .documentation("The optional noise that distorts the shape ceiling.").add()
            .build();
        @Nullable private String width;
        @Nullable private String floor;
        @Nullable private String ceiling;

        @Nonnull
        private ShapeDistortion build(@Nonnull SeedString<? extends SeedResource> parentSeed,
                                      @Nonnull BuildContext context) throws WorldGenCompositionException {
            // All three noises are built from the same ".ShapeDistortion" seed string.
            SeedString<?> seed = parentSeed.append(".ShapeDistortion");
            return ShapeDistortion.of(
                this.width == null ? null : buildNoise(this.width, seed, context),
                this.floor == null ? null : buildNoise(this.floor, seed, context),
                this.ceiling == null ? null : buildNoise(this.ceiling, seed, context)
            );
        }
    }

    /**
     * Supplies an empty RangeValue for an absent field, so every caller can call build and get its
     * own fallback bounds. A new placeholder is created on each call.
     */
    @Nonnull
    private static CaveValueCodecs.RangeValue range(@Nullable CaveValueCodecs.RangeValue value) {
        return value == null ? new CaveValueCodecs.RangeValue(new double[0], new double[0], false) : value;
    }

    /**
     * Adapts a BuildContext to the narrower PrefabPatternAsset context used by block-mask
     * resolution. Mask, noise and category lookups forward to the wrapped context, and
     * blockMaskCacheKey returns the MaskCacheKey captured here. A new adapter is created on each
     * call.
     */
    @Nonnull
    private static PrefabPatternAsset.BuildContext maskContext(@Nonnull BuildContext context, @Nullable String cacheKey) {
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
                // Returns the key captured when maskContext was called, possibly null, rather than
                // anything from the wrapped context.
                return cacheKey;
            }
        };
    }

    /**
     * Codec wrapper whose every method passes straight to the wrapped child-reference codec, so
     * its decoding, encoding and schema are those of the delegate.
     */
    private static final class DeferredNodeReferenceCodec implements Codec<String> {
        private final Codec<String> delegate;

        private DeferredNodeReferenceCodec(@Nonnull Codec<String> delegate) {
            this.delegate = delegate;
        }

        @Nullable
        @Override
        public String decode(@Nonnull BsonValue value, ExtraInfo extraInfo) {
            // Returns whatever the delegate decodes, with no extra handling.
            return this.delegate.decode(value, extraInfo);
        }

        @Override
        public BsonValue encode(String value, ExtraInfo extraInfo) {
            return this.delegate.encode(value, extraInfo);
        }

        @Nullable
        @Override
        public String decodeJson(@Nonnull RawJsonReader reader, ExtraInfo extraInfo) throws IOException {
            // JSON decoding likewise comes straight from the delegate, including any IOException
            // it throws.
            return this.delegate.decodeJson(reader, extraInfo);
        }

        @Nonnull
        @Override
        public Schema toSchema(@Nonnull SchemaContext context) {
            // The schema is the delegate's own, so the wrapper adds nothing to the generated
            // schema.
            return this.delegate.toSchema(context);
        }
    }
}
