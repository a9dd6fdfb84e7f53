/*
 * Reads a biome's border interpolation settings, a default radius plus ordered entries that give
 * other radii to sets of biomes, and compiles them into a BiomeInterpolation. build checks the
 * default radius first, then checks each entry. It resolves each entry's mask rules to biome ids
 * through the build context and records the squared radius per biome id in a map. Entries whose
 * radius equals the default add nothing, so the map holds only overrides.
 */
package com.hypixel.hytale.builtin.worldgen.assets.biome;

import com.hypixel.hytale.builtin.worldgen.assets.WorldGenAssetDiagnostics;
import com.hypixel.hytale.builtin.worldgen.biome.BiomeInterpolation;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.procedurallib.json.SeedResource;
import com.hypixel.hytale.procedurallib.json.SeedString;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import javax.annotation.Nonnull;

public final class InterpolationValue {
    private static final Codec<WorldGenBiomeAsset.InterpolationEntryValue[]> INTERPOLATION_ARRAY_CODEC = new ArrayCodec<>(
            WorldGenBiomeAsset.InterpolationEntryValue.CODEC,
            WorldGenBiomeAsset.InterpolationEntryValue[]::new
    );
    public static final BuilderCodec<InterpolationValue> CODEC = BuilderCodec.builder(InterpolationValue.class, InterpolationValue::new)
            .append(
                    new KeyedCodec<>("DefaultRadius", BiomeValueCodecs.TRUNCATING_INTEGER),
                    (value, radius) -> value.defaultRadius = radius,
                    value -> value.defaultRadius)
            .documentation("The default border interpolation radius in blocks. The default is the height-threshold maximum radius.")
            .add()
            .append(
                    new KeyedCodec<>("Biomes", INTERPOLATION_ARRAY_CODEC),
                    (value, entries) -> value.entries = entries,
                    value -> value.entries)
            .documentation("The ordered biome-mask entries that override DefaultRadius.")
            .add()
            .build();

    /**
     * Defaults to 5, the largest value build accepts, so omitting DefaultRadius gives the widest
     * radius.
     */
    private int defaultRadius = 5;
    private WorldGenBiomeAsset.InterpolationEntryValue[] entries = new WorldGenBiomeAsset.InterpolationEntryValue[0];

    @Nonnull
    BiomeInterpolation build(@Nonnull SeedString<? extends SeedResource> seed, @Nonnull WorldGenBiomeAsset.BuildContext context) {
        // Accepts 0 to 5 inclusive. For example, 6 or -1 fails with an Interpolation.Default
        // diagnostic before any entry is looked at.
        if (this.defaultRadius < 0 || this.defaultRadius > 5) {
            throw WorldGenAssetDiagnostics.invalid(
                    "Interpolation.Default",
                    "Biome interpolation radius is outside the supported range: " + this.defaultRadius
            );
        } else {
            WorldGenBiomeAsset.validateSeedIndices(this.entries, "Interpolation");
            Int2IntOpenHashMap radii = new Int2IntOpenHashMap();
            for (WorldGenBiomeAsset.InterpolationEntryValue entry : this.entries) {
                // An entry may only narrow the radius. With DefaultRadius 3, an entry radius of 4
                // fails even though 4 lies within 0 to 5.
                if (entry.radius < 0 || entry.radius > this.defaultRadius) {
                    throw WorldGenAssetDiagnostics.invalid(
                            "Interpolation.Entries",
                            "Biome interpolation entry radius is outside the supported range: " + entry.radius
                    );
                }

                // Entries equal to the default are skipped entirely, so their masks are neither
                // resolved nor checked for duplicates.
                if (entry.radius != this.defaultRadius) {
                    // Stores the square, so radius 2 becomes 4, while the default radius is passed
                    // unsquared to BiomeInterpolation.create.
                    int radius2 = entry.radius * entry.radius;
                    for (String rule : entry.mask) {
                        for (int biomeId : context.resolveBiomeRule(rule)) {
                            // A biome id reached twice, from two entries or from two rules of one
                            // entry, fails the build instead of letting the later radius win.
                            if (radii.containsKey(biomeId)) {
                                throw WorldGenAssetDiagnostics.invalid(
                                        "Interpolation.Entries",
                                        "Duplicate biome in interpolation rules: " + biomeId
                                );
                            }

                            radii.put(biomeId, radius2);
                        }
                    }
                }
            }

            return BiomeInterpolation.create(this.defaultRadius, radii);
        }
    }
}
