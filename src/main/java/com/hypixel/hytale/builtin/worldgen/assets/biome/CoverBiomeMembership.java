/*
 * Describes one placement of a cover inside a biome. It extends the cover value settings with the
 * parent biome key, an optional converter order and a pin flag, and exposes these through the
 * PlacementMembership accessors. The codec first decodes the inherited CoverValue fields and then
 * the three keys added here. The Biome value is checked by a reference validator for
 * WorldGenBiomeAsset.
 */
package com.hypixel.hytale.builtin.worldgen.assets.biome;

import com.hypixel.hytale.builtin.worldgen.assets.membership.MembershipReferenceValidator;
import com.hypixel.hytale.builtin.worldgen.assets.membership.PlacementMembership;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class CoverBiomeMembership
        extends WorldGenBiomeAsset.CoverValue
        implements PlacementMembership {
    @Nonnull
    public static final BuilderCodec<CoverBiomeMembership> CODEC = BuilderCodec.builder(
                    CoverBiomeMembership.class, CoverBiomeMembership::new, WorldGenBiomeAsset.CoverValue.CODEC
            )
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
            .documentation("The nonnegative converter position within this parent. It is honored only when ConvertedPin is true.")
            .add()
            .append(
                    new KeyedCodec<>("ConvertedPin", Codec.BOOLEAN),
                    (membership, pin) -> membership.convertedPin = pin,
                    membership -> membership.convertedPin)
            .documentation("Whether Order and SeedIndex preserve converted placement identities. The default is false.")
            .add()
            .build();

    private String parent = "";
    /**
     * Null when Order is absent, and order() hands that null on, so callers must tell a missing
     * order apart from zero.
     */
    @Nullable
    private Integer order;
    /**
     * False when ConvertedPin is absent, in which case the documented Order setting is not
     * honored.
     */
    private boolean convertedPin;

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
}
