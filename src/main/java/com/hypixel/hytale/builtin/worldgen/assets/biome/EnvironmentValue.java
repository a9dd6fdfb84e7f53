/*
 * Holds a biome's environment selection, an optional default plus ordered conditional entries, and
 * turns it into an EnvironmentContainer. build checks the entries' seed indices and builds each
 * entry with the parent seed extended by a dash and that entry's seedIndex. It builds the default
 * from the unextended seed, or substitutes a fixed default when none was given. buildDefault
 * produces that same fixed default with no conditional entries.
 */
package com.hypixel.hytale.builtin.worldgen.assets.biome;

import com.hypixel.hytale.builtin.worldgen.container.EnvironmentContainer;
import com.hypixel.hytale.builtin.worldgen.util.ConstantNoiseProperty;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.common.map.WeightedMap;
import com.hypixel.hytale.common.util.ArrayUtil;
import com.hypixel.hytale.procedurallib.json.SeedResource;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class EnvironmentValue {
    private static final Codec<WorldGenBiomeAsset.EnvironmentEntryValue[]> ENVIRONMENT_ARRAY_CODEC = new ArrayCodec<>(
            WorldGenBiomeAsset.EnvironmentEntryValue.CODEC,
            WorldGenBiomeAsset.EnvironmentEntryValue[]::new
    );
    public static final BuilderCodec<EnvironmentValue> CODEC = BuilderCodec.builder(EnvironmentValue.class, EnvironmentValue::new)
            .append(
                    new KeyedCodec<>("Default", WorldGenBiomeAsset.EnvironmentDefaultValue.CODEC),
                    (value, entry) -> value.defaultValue = entry,
                    value -> value.defaultValue)
            .documentation("The environment selection used when no conditional entry matches.")
            .add()
            .append(
                    new KeyedCodec<>("Entries", ENVIRONMENT_ARRAY_CODEC),
                    (value, entries) -> value.entries = entries,
                    value -> value.entries)
            .documentation("The ordered conditional environment selections.")
            .add()
            .build();

    @Nullable
    private WorldGenBiomeAsset.EnvironmentDefaultValue defaultValue;
    /**
     * Empty by default, so a missing Entries key yields a container holding only the default.
     */
    private WorldGenBiomeAsset.EnvironmentEntryValue[] entries = new WorldGenBiomeAsset.EnvironmentEntryValue[0];

    @Nonnull
    EnvironmentContainer build(@Nonnull SeedString<? extends SeedResource> seed, @Nonnull WorldGenBiomeAsset.BuildContext context)
            throws WorldGenCompositionException {
        // Runs before any entry is built, so a bad set of seed indices stops the build before any
        // entry is built.
        WorldGenBiomeAsset.validateSeedIndices(this.entries, "Environment");
        EnvironmentContainer.EnvironmentContainerEntry[] built = new EnvironmentContainer.EnvironmentContainerEntry[this.entries.length];
        for (int i = 0; i < built.length; ++i) {
            // Each entry's seed depends on its declared seedIndex rather than its array position,
            // so reordering entries keeps their seeds. For example, seedIndex 3 appends the suffix
            // "-3".
            built[i] = this.entries[i].build(seed.append("-" + this.entries[i].seedIndex), context);
        }

        // A null defaultValue means the Default key was absent. The fallback is built from the
        // seed alone and does not use the context.
        return new EnvironmentContainer(this.defaultValue == null ? buildDefaultEntry(seed) : this.defaultValue.build(seed, context), built);
    }

    @Nonnull
    static EnvironmentContainer buildDefault(@Nonnull SeedString<? extends SeedResource> seed) {
        return new EnvironmentContainer(buildDefaultEntry(seed), EnvironmentContainer.EnvironmentContainerEntry.EMPTY_ARRAY);
    }

    @Nonnull
    private static EnvironmentContainer.DefaultEnvironmentContainerEntry buildDefaultEntry(@Nonnull SeedString<? extends SeedResource> seed) {
        WeightedMap.Builder<Integer> builder = WeightedMap.builder(ArrayUtil.EMPTY_INTEGER_ARRAY);
        // The fallback map has a single choice, environment index 0 with weight 1.0, so it can
        // only yield 0. It is paired with a constant zero noise property.
        builder.put(0, 1.0);
        return new EnvironmentContainer.DefaultEnvironmentContainerEntry(builder.build(), ConstantNoiseProperty.DEFAULT_ZERO);
    }
}
