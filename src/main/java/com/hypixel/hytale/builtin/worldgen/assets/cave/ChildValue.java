/*
 * Reads one cave child entry from asset data and turns it into a CaveNodeType.CaveNodeChildEntry.
 * CODEC fills the fields from keyed values. build then checks the node and weight arrays and
 * resolves each node key through the session into a weighted map. It uses defaults for anything
 * unset: anchor, offset, rotation, repeat, orientation and yaw mode. Every random range in one
 * build call is built from the same seed, derived from the parent seed. The nested codec forwards
 * node-key arrays to CaveNodeAsset's codec.
 */
package com.hypixel.hytale.builtin.worldgen.assets.cave;

import com.hypixel.hytale.builtin.worldgen.assets.WorldGenAssetDiagnostics;
import com.hypixel.hytale.builtin.worldgen.cave.CaveNodeType;
import com.hypixel.hytale.builtin.worldgen.cave.CaveYawMode;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.common.map.WeightedMap;
import com.hypixel.hytale.procedurallib.json.SeedResource;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.procedurallib.supplier.DoubleRange;
import com.hypixel.hytale.procedurallib.supplier.IDoubleRange;
import com.hypixel.hytale.procedurallib.supplier.IFloatRange;
import com.hypixel.hytale.server.core.prefab.PrefabRotation;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonValue;
import org.joml.Vector3d;

public final class ChildValue implements CaveNodeAsset.IndexedValue {
    /**
     * Goes through a forwarding codec, so CaveNodeAsset.NODE_REFERENCE_ARRAY_CODEC is read each
     * time it is used rather than when this class is initialized.
     */
    private static final Codec<String[]> NODE_REFERENCE_ARRAY_CODEC = new DeferredNodeReferenceArrayCodec();
    /**
     * Each key writes one field through its setter. build treats a field that is still null as its
     * default, so a missing optional key needs no special case here.
     */
    public static final BuilderCodec<ChildValue> CODEC = BuilderCodec.builder(ChildValue.class, ChildValue::new)
        .append(
            new KeyedCodec<>("SeedIndex", CaveValueCodecs.TRUNCATING_INTEGER, true),
            (entry, value) -> entry.seedIndex = value,
            entry -> entry.seedIndex
        )
        .documentation("The preserved index used to replay the legacy child seed. Keep converted values unique and nonnegative.")
        .add()
        .append(
            new KeyedCodec<>("Node", NODE_REFERENCE_ARRAY_CODEC, true),
            (entry, value) -> entry.nodes = value,
            entry -> entry.nodes
        )
        .documentation("The ordered child-node asset keys available to this entry.")
        .add()
        .append(
            new KeyedCodec<>("Weights", Codec.DOUBLE_ARRAY),
            (entry, value) -> entry.weights = value,
            entry -> entry.weights
        )
        .documentation("The selection weights corresponding by index to Node entries. The default weight is 1.")
        .add()
        .append(new KeyedCodec<>("Anchor", Codec.DOUBLE_ARRAY), (entry, value) -> entry.anchor = value, entry -> entry.anchor)
        .documentation("The child anchor offset as X, Y, and Z block coordinates. The default is zero.")
        .add()
        .append(new KeyedCodec<>("Offset", Codec.DOUBLE_ARRAY), (entry, value) -> entry.offset = value, entry -> entry.offset)
        .documentation("The child placement offset as X, Y, and Z block coordinates. The default is zero.")
        .add()
        .append(new KeyedCodec<>("Rotation", Codec.STRING_ARRAY), (entry, value) -> entry.rotation = value, entry -> entry.rotation)
        .documentation("The allowed child rotations. The default is rotation zero.")
        .add()
        .append(new KeyedCodec<>("ChildrenLimit", CaveValueCodecs.RANGE), (entry, value) -> entry.childrenLimit = value, entry -> entry.childrenLimit)
        .documentation("The optional random limit on descendants generated through this child.")
        .add()
        .append(new KeyedCodec<>("Repeat", CaveValueCodecs.RANGE), (entry, value) -> entry.repeat = value, entry -> entry.repeat)
        .documentation("The random number of child placements. The default is 1.")
        .add()
        .append(new KeyedCodec<>("PitchAdd", CaveValueCodecs.RANGE), (entry, value) -> entry.pitchAdd = value, entry -> entry.pitchAdd)
        .documentation("The random pitch added in degrees. When present, it takes precedence over PitchSet.")
        .add()
        .append(new KeyedCodec<>("PitchSet", CaveValueCodecs.RANGE), (entry, value) -> entry.pitchSet = value, entry -> entry.pitchSet)
        .documentation("The random absolute pitch in degrees. PitchAdd takes precedence when both are present.")
        .add()
        .append(new KeyedCodec<>("YawAdd", CaveValueCodecs.RANGE), (entry, value) -> entry.yawAdd = value, entry -> entry.yawAdd)
        .documentation("The random yaw added in degrees. When present, it takes precedence over YawSet.")
        .add()
        .append(new KeyedCodec<>("YawSet", CaveValueCodecs.RANGE), (entry, value) -> entry.yawSet = value, entry -> entry.yawSet)
        .documentation("The random absolute yaw in degrees. YawAdd takes precedence when both are present.")
        .add()
        .append(new KeyedCodec<>("Chance", Codec.DOUBLE), (entry, value) -> entry.chance = value, entry -> entry.chance)
        .documentation("The probability of generating this child. The default is 1.")
        .add()
        .append(new KeyedCodec<>("YawMode", Codec.STRING), (entry, value) -> entry.yawMode = value, entry -> entry.yawMode)
        .documentation("The reference frame used for child yaw. The default is NODE.")
        .add()
        .build();

    /**
     * Stays -1 until SeedIndex is decoded. seedIndex() returns it unchanged, and the documented
     * rule asks for unique nonnegative values.
     */
    int seedIndex = -1;
    /**
     * Starts empty, so an entry with no decoded Node fails in build with a Children.Node error
     * instead of producing a child with nothing to pick.
     */
    String[] nodes = new String[0];
    /**
     * When present it must have exactly one weight per node. When null, every node gets weight
     * 1.0.
     */
    @Nullable
    private double[] weights;
    @Nullable
    private double[] anchor;
    @Nullable
    private double[] offset;
    @Nullable
    private String[] rotation;
    @Nullable
    private CaveValueCodecs.RangeValue childrenLimit;
    @Nullable
    private CaveValueCodecs.RangeValue repeat;
    @Nullable
    private CaveValueCodecs.RangeValue pitchAdd;
    @Nullable
    private CaveValueCodecs.RangeValue pitchSet;
    @Nullable
    private CaveValueCodecs.RangeValue yawAdd;
    @Nullable
    private CaveValueCodecs.RangeValue yawSet;
    /**
     * Passed straight into the built entry, so an entry without Chance is always eligible.
     */
    private double chance = 1.0;
    @Nullable
    private String yawMode;

    @Override
    public int seedIndex() {
        return this.seedIndex;
    }

    @Nonnull
    CaveNodeType.CaveNodeChildEntry build(@Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull CaveNodeAsset.BuildSession session)
        throws WorldGenCompositionException {
        // Derives the seed for this entry by appending a fixed suffix. The limit, repeat, pitch
        // and yaw ranges are all built from this same seed.
        SeedString<?> seed = parentSeed.append(".CaveNodeChildEntry");
        if (this.nodes.length == 0) {
            throw WorldGenAssetDiagnostics.invalid("Children.Node", "Cave child has no nodes");
        } else if (this.weights != null && this.weights.length != this.nodes.length) {
            throw WorldGenAssetDiagnostics.invalid("Children.Weights", "Cave child Node and Weights must have equal lengths");
        } else {
            WeightedMap.Builder<CaveNodeType> nodeMap = WeightedMap.builder(CaveNodeType.EMPTY_ARRAY);

            for (int i = 0; i < this.nodes.length; i++) {
                // session.buildChild resolves each key to a node type, so an unresolved key fails
                // here. With Weights [2, 1] over nodes A and B, A gets twice B's weight.
                nodeMap.put(session.buildChild(this.nodes[i]), this.weights == null ? 1.0 : this.weights[i]);
            }

            // CaveNodeAsset.vector turns the raw array into three coordinates, and only indices 0
            // to 2 are read. The documented default for a missing value is zero.
            double[] anchorValue = CaveNodeAsset.vector(this.anchor, "Anchor");
            double[] offsetValue = CaveNodeAsset.vector(this.offset, "Offset");
            // A missing Rotation allows only ROTATION_0. A present but empty array is rejected
            // inside buildRotations.
            PrefabRotation[] rotations = this.rotation == null ? new PrefabRotation[]{PrefabRotation.ROTATION_0} : buildRotations(this.rotation);
            // Unlike repeat, a missing ChildrenLimit stays null in the built entry rather than
            // getting a default range.
            IDoubleRange limit = this.childrenLimit == null ? null : this.childrenLimit.build(seed, 0.0, 0.0);
            // A missing Repeat uses DoubleRange.ONE, giving one placement per selection.
            IDoubleRange repeatValue = this.repeat == null ? DoubleRange.ONE : this.repeat.build(seed, 0.0, 0.0);
            // Pitch and yaw are resolved separately, so each axis can mix add and set modes, for
            // example PitchAdd with YawSet.
            CaveNodeType.CaveNodeChildEntry.OrientationModifier pitch = orientation(this.pitchAdd, this.pitchSet, seed);
            CaveNodeType.CaveNodeChildEntry.OrientationModifier yaw = orientation(this.yawAdd, this.yawSet, seed);
            return new CaveNodeType.CaveNodeChildEntry(
                nodeMap.build(),
                new Vector3d(anchorValue[0], anchorValue[1], anchorValue[2]),
                new Vector3d(offsetValue[0], offsetValue[1], offsetValue[2]),
                rotations,
                limit,
                repeatValue,
                pitch,
                yaw,
                this.chance,
                this.yawMode == null ? CaveYawMode.NODE : WorldGenAssetDiagnostics.enumValue(CaveYawMode.class, this.yawMode, "YawMode")
            );
        }
    }

    /**
     * Converts each rotation name with PrefabRotation.valueOfExtended, keeping input order so
     * index i maps to rotations[i].
     */
    @Nonnull
    private static PrefabRotation[] buildRotations(@Nonnull String[] values) {
        if (values.length == 0) {
            throw WorldGenAssetDiagnostics.invalid("Children.Rotation", "Cave child Rotation must not be empty");
        } else {
            PrefabRotation[] rotations = new PrefabRotation[values.length];

            for (int i = 0; i < values.length; i++) {
                rotations[i] = PrefabRotation.valueOfExtended(values[i]);
            }

            return rotations;
        }
    }

    // Ranges are given in degrees and converted to radians.
    @Nonnull
    private static CaveNodeType.CaveNodeChildEntry.OrientationModifier orientation(
        @Nullable CaveValueCodecs.RangeValue add, @Nullable CaveValueCodecs.RangeValue set, @Nonnull SeedString<? extends SeedResource> seed
    ) {
        // With add present, the modifier adds a sampled offset to the incoming angle. With only
        // set present, it ignores the incoming angle and returns the sample. With neither, it
        // returns the angle unchanged. For example, PitchAdd 90 gives about 1.5708 radians added
        // to an incoming 0.3, about 1.8708.
        if (add != null) {
            // The degree-to-radian factor is computed in float, then applied to each range bound
            // through the mapping passed to buildFloat.
            IFloatRange range = add.buildFloat(seed, 0.0F, 0.0F, value -> (float) (value * (float) (Math.PI / 180.0)));
            return (value, random) -> (float) (value + range.getValue(random));
        } else if (set != null) {
            IFloatRange range = set.buildFloat(seed, 0.0F, 0.0F, value -> (float) (value * (float) (Math.PI / 180.0)));
            return (value, random) -> (float) range.getValue(random);
        } else {
            return (value, random) -> value;
        }
    }

    /**
     * Every method forwards to CaveNodeAsset.NODE_REFERENCE_ARRAY_CODEC, so decoding, encoding and
     * schema match that codec exactly.
     */
    private static final class DeferredNodeReferenceArrayCodec implements Codec<String[]> {
        @Override
        @Nullable
        public String[] decode(@Nonnull BsonValue bsonValue, ExtraInfo extraInfo) {
            return CaveNodeAsset.NODE_REFERENCE_ARRAY_CODEC.decode(bsonValue, extraInfo);
        }

        @Override
        public BsonValue encode(String[] value, ExtraInfo extraInfo) {
            return CaveNodeAsset.NODE_REFERENCE_ARRAY_CODEC.encode(value, extraInfo);
        }

        @Override
        @Nullable
        public String[] decodeJson(@Nonnull RawJsonReader reader, ExtraInfo extraInfo) throws IOException {
            return CaveNodeAsset.NODE_REFERENCE_ARRAY_CODEC.decodeJson(reader, extraInfo);
        }

        @Nonnull
        @Override
        public Schema toSchema(@Nonnull SchemaContext context) {
            return CaveNodeAsset.NODE_REFERENCE_ARRAY_CODEC.toSchema(context);
        }
    }
}
