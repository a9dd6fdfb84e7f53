/*
 * Decodes a biome's Layers block, which names only a default block and an optional environment,
 * and builds it into a LayerContainer together with the static and dynamic layer occurrences
 * passed in for the biome. The custom codec notes whether the retired Static or Dynamic keys
 * appear, on both the BSON and the raw JSON decoding paths. It skips their values instead of
 * decoding them, so loading itself succeeds. validateRetiredFields must then be called to turn
 * that note into an error that names the biome. build resolves the default block id, builds each
 * layer occurrence with a seed derived from its placement, and assembles the container.
 */
package com.hypixel.hytale.builtin.worldgen.assets.biome;

import com.hypixel.hytale.builtin.worldgen.assets.WorldGenAssetDiagnostics;
import com.hypixel.hytale.builtin.worldgen.assets.WorldGenMembershipView;
import com.hypixel.hytale.builtin.worldgen.container.LayerContainer;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.procedurallib.json.SeedResource;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;

public final class LayerValue {
    /**
     * The key names both decoding paths test for; Static is checked before Dynamic.
     */
    private static final List<String> RETIRED_FIELDS = List.of("Static", "Dynamic");
    public static final BuilderCodec<LayerValue> CODEC = new LayerCodecBuilder()
            .append(
                    new KeyedCodec<>("Default", Codec.STRING, true),
                    (value, block) -> value.defaultBlock = block,
                    value -> value.defaultBlock)
            .documentation("The block key used where no static or dynamic layer entry applies.")
            .add()
            .append(
                    new KeyedCodec<>("Environment", Codec.STRING),
                    (value, environment) -> value.environment = environment,
                    value -> value.environment)
            .documentation("The optional environment key assigned by the default layer.")
            .add()
            .build();

    private String defaultBlock = "";
    @Nullable
    private String environment;
    /**
     * Null means no retired key was seen. Otherwise it holds the key name used in the error
     * message.
     */
    @Nullable
    private String retiredField;

    /**
     * Decoding never fails on the retired keys, so this is where they are reported; if it is not
     * called, their contents are dropped without any error.
     */
    void validateRetiredFields(@Nonnull String biomeKey) throws WorldGenCompositionException {
        if (this.retiredField != null) {
            throw new WorldGenCompositionException(
                    "WG-BIOME-FIELD-RETIRED: WorldGenBiomeAsset '"
                            + biomeKey
                            + "' field 'Layers."
                            + this.retiredField
                            + "' is retired. Move each layer into a WorldGenLayerAsset under WorldGen/Layers that lists this biome in Biomes."
            );
        }
    }

    @Nonnull
    LayerContainer build(
            @Nonnull SeedString<? extends SeedResource> parentSeed,
            @Nonnull WorldGenBiomeAsset.BuildContext context,
            @Nonnull WorldGenMembershipView.LayerCollection layers)
            throws WorldGenCompositionException {
        // Every layer seed hangs off parentSeed plus ".LayerContainer", extended by each
        // occurrence's own placement suffix.
        SeedString<?> seed = parentSeed.append(".LayerContainer");
        int blockId = BlockType.getAssetMap().getIndex(this.defaultBlock);
        // The code treats Integer.MIN_VALUE from getIndex as an unknown block key and fails before
        // building any layer.
        if (blockId == Integer.MIN_VALUE) {
            throw WorldGenAssetDiagnostics.invalid("Default", "Default layer block does not exist: " + this.defaultBlock);
        }

        // The built arrays keep the collection's order, so index i matches staticLayers().get(i)
        // and, below, dynamicLayers().get(i).
        LayerContainer.StaticLayer[] builtStatic = new LayerContainer.StaticLayer[layers.staticLayers().size()];
        for (int i = 0; i < builtStatic.length; ++i) {
            WorldGenMembershipView.LayerOccurrence<WorldGenLayerAsset.StaticLayerAsset> occurrence = layers.staticLayers().get(i);
            builtStatic[i] = occurrence.layer().build(seed.append(occurrence.placement().seedSuffix()), context);
        }

        LayerContainer.DynamicLayer[] builtDynamic = new LayerContainer.DynamicLayer[layers.dynamicLayers().size()];
        for (int i = 0; i < builtDynamic.length; ++i) {
            WorldGenMembershipView.LayerOccurrence<WorldGenLayerAsset.DynamicLayerAsset> occurrence = layers.dynamicLayers().get(i);
            builtDynamic[i] = occurrence.layer().build(seed.append(occurrence.placement().seedSuffix()), context);
        }

        // The environment key may be null here and is converted by
        // WorldGenBiomeAsset.environmentIndex.
        return new LayerContainer(blockId, WorldGenBiomeAsset.environmentIndex(this.environment), builtStatic, builtDynamic);
    }

    /**
     * Subclassing the builder lets build() return a LayerCodec rather than a plain BuilderCodec,
     * which is how the overrides below end up in CODEC.
     */
    private static final class LayerCodecBuilder extends BuilderCodec.Builder<LayerValue> {
        private LayerCodecBuilder() {
            super(LayerValue.class, LayerValue::new);
        }

        @Nonnull
        @Override
        public BuilderCodec<LayerValue> build() {
            return new LayerCodec(this);
        }
    }

    private static final class LayerCodec extends BuilderCodec<LayerValue> {
        private LayerCodec(@Nonnull BuilderCodec.Builder<LayerValue> builder) {
            super(builder);
        }

        @Override
        protected void decode0(@Nonnull BsonDocument document, LayerValue value, ExtraInfo info) {
            // The retired key is noted before the regular decoding, which has no field for Static
            // or Dynamic.
            recordRetired(document, value);
            super.decode0(document, value, info);
        }

        @Override
        protected void decodeAndInherit0(@Nonnull BsonDocument document, LayerValue value, LayerValue parent, @Nonnull ExtraInfo info) {
            recordRetired(document, value);
            super.decodeAndInherit0(document, value, parent, info);
        }

        @Override
        public void inherit(LayerValue value, @Nonnull LayerValue parent, @Nonnull ExtraInfo info) {
            // The parent's retired key, if any, is copied onto the child, replacing the child's own. A
            // child of a parent that used Static or Dynamic therefore fails validation too.
            super.inherit(value, parent, info);
            if (parent.retiredField != null) {
                value.retiredField = parent.retiredField;
            }
        }

        /**
         * Checks Static before Dynamic and stops at the first match, so a document with both
         * records Static. It overwrites any key noted earlier.
         */
        private static void recordRetired(@Nonnull BsonDocument document, LayerValue value) {
            for (String field : RETIRED_FIELDS) {
                if (document.containsKey(field)) {
                    value.retiredField = field;
                    return;
                }
            }
        }

        @Override
        protected void readEntry(@Nonnull RawJsonReader reader, LayerValue value, @Nonnull ExtraInfo info) throws IOException {
            // Each JSON entry is first tested as a retired key, and only other keys reach the
            // normal field decoding.
            if (!readRetired(reader, value)) {
                super.readEntry(reader, value, info);
            }
        }

        @Override
        protected void readAndInheritEntry(@Nonnull RawJsonReader reader, LayerValue value, LayerValue parent, @Nonnull ExtraInfo info)
                throws IOException {
            if (!readRetired(reader, value)) {
                super.readAndInheritEntry(reader, value, parent, info);
            }
        }

        private static boolean readRetired(@Nonnull RawJsonReader reader, LayerValue value) throws IOException {
            // The mark lets the key be read tentatively. reset rewinds so that the superclass
            // reads the same key again.
            reader.mark();
            String key = reader.readString();
            if (!RETIRED_FIELDS.contains(key)) {
                reader.reset();
                return false;
            } else {
                reader.unmark();
                // Unlike recordRetired, this keeps the first retired key met in document order.
                if (value.retiredField == null) {
                    value.retiredField = key;
                }

                reader.consumeWhiteSpace();
                reader.expect(':');
                reader.consumeWhiteSpace();
                // The whole value is skipped whatever its shape, so none of a retired block's
                // content is decoded.
                reader.skipValue();
                return true;
            }
        }
    }
}
