/*
 * Describes one placement of a layer inside a biome: the parent biome key, an optional converter
 * order among that biome's layers of the same type, a pin flag and an optional legacy seed index.
 * These are exposed through PlacementMembership. The codec runs the Biome value through a
 * reference validator for WorldGenBiomeAsset. Order and SeedIndex stay null when absent, and the
 * pin flag stays false.
 */
package com.hypixel.hytale.builtin.worldgen.assets.biome;

import com.hypixel.hytale.builtin.worldgen.assets.membership.MembershipReferenceValidator;
import com.hypixel.hytale.builtin.worldgen.assets.membership.PlacementMembership;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class LayerBiomeMembership implements PlacementMembership {
    @Nonnull
    public static final BuilderCodec<LayerBiomeMembership> CODEC = BuilderCodec.builder(
            LayerBiomeMembership.class, LayerBiomeMembership::new)
            .append(
                    new KeyedCodec<>("Biome", Codec.STRING, true),
                    (membership, key) -> membership.parent = key,
                    membership -> membership.parent)
            .documentation("The required exact WorldGenBiomeAsset key for this placement.")
            .addValidator(new MembershipReferenceValidator("WorldGenBiomeAsset"))
            .add()
            .append(
                    new KeyedCodec<>("Order", Codec.INTEGER),
                    (membership, order) -> membership.order = order,
                    membership -> membership.order)
            .documentation(
                    "The nonnegative converter position among this parent's layers of the same Type. It is honored only when ConvertedPin is true."
            )
            .add()
            .append(
                    new KeyedCodec<>("ConvertedPin", Codec.BOOLEAN),
                    (membership, pin) -> membership.convertedPin = pin,
                    membership -> membership.convertedPin)
            .documentation("Whether Order and SeedIndex preserve converted placement identities. The default is false.")
            .add()
            .append(
                    new KeyedCodec<>("SeedIndex", Codec.INTEGER),
                    (membership, index) -> membership.seedIndex = index,
                    membership -> membership.seedIndex)
            .documentation("The nonnegative legacy seed index. It is honored only when ConvertedPin is true.")
            .add()
            .build();

    private String parent = "";
    /**
     * Null when Order is absent, and order() passes that null on unchanged.
     */
    @Nullable
    private Integer order;
    /**
     * False unless ConvertedPin is given; per the documented fields, Order and SeedIndex are
     * honored only when it is true.
     */
    private boolean convertedPin;
    /**
     * Kept as a nullable Integer so an absent SeedIndex can be told apart from an explicit 0.
     */
    @Nullable
    private Integer seedIndex;

    @Nonnull
    @Override
    public String parent() {
        return this.parent;
    }

    @Nullable
    @Override
    public Integer order() {
        return this.order;
    }

    @Override
    public boolean convertedPin() {
        return this.convertedPin;
    }

    @Override
    public int seedIndex() {
        // Reports -1 for an absent index. hasSeedIndex distinguishes the two cases without relying
        // on that sentinel, because nothing here rejects a negative value written in the asset.
        return this.seedIndex == null ? -1 : this.seedIndex;
    }

    @Override
    public boolean hasSeedIndex() {
        return this.seedIndex != null;
    }
}
