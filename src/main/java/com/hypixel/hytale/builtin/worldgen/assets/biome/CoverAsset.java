/*
 * Defines a cover asset that is loaded from JSON into a shared string-keyed asset map and lists
 * the biome placements the cover belongs to. The codec sets the asset id and its extra-info data
 * through the builder's own hooks. It then reads Biomes as an array of CoverBiomeMembership
 * entries. When Biomes is absent, the parent asset's array is taken over as a whole, so child and
 * parent share the same array object.
 */
package com.hypixel.hytale.builtin.worldgen.assets.biome;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class CoverAsset implements JsonAssetWithMap<String, DefaultAssetMap<String, CoverAsset>> {
    @Nonnull
    public static final DefaultAssetMap<String, CoverAsset> ASSET_MAP = new DefaultAssetMap<>();
    @Nonnull
    public static final AssetBuilderCodec<String, CoverAsset> CODEC = AssetBuilderCodec.builder(
                    CoverAsset.class,
                    CoverAsset::new,
                    Codec.STRING,
                    (cover, id) -> cover.id = id,
                    cover -> cover.id,
                    (cover, data) -> cover.data = data,
                    cover -> cover.data
            )
            .appendInherited(
                    new KeyedCodec<>("Biomes", new ArrayCodec<>(CoverBiomeMembership.CODEC, CoverBiomeMembership[]::new)),
                    (cover, value) -> cover.biomes = value,
                    cover -> cover.biomes,
                    (cover, parent) -> cover.biomes = parent.biomes)
            .documentation(
                    "The inherited biome placements. An explicit array replaces all inherited memberships. Repeated parents declare separate occurrences."
            )
            .add()
            .build();

    /**
     * Empty until the codec's id setter runs during decoding.
     */
    private String id = "";
    @Nullable
    private AssetExtraInfo.Data data;
    /**
     * Starts as an empty array, so an asset with no Biomes and no parent reports zero placements
     * rather than null.
     */
    private CoverBiomeMembership[] biomes = new CoverBiomeMembership[0];

    @Nonnull
    public static AssetStore<String, CoverAsset, DefaultAssetMap<String, CoverAsset>> getAssetStore() {
        return AssetRegistry.getAssetStore(CoverAsset.class);
    }

    @Nonnull
    @Override
    public String getId() {
        return this.id;
    }

    @Nonnull
    public CoverBiomeMembership[] getBiomes() {
        // Returns the field itself, not a copy, so writing into the returned array changes this
        // asset's placements.
        return this.biomes;
    }
}
