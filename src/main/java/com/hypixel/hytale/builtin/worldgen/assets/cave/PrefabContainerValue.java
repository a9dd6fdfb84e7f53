/*
 * Reads a list of cave-prefab entries and builds them into a CavePrefabContainer. build derives a
 * child seed from the parent seed and checks the entries' seed indices through
 * CaveNodeAsset.validateSeedIndices. It then builds each entry with that seed and the shared
 * context, in order.
 */
package com.hypixel.hytale.builtin.worldgen.assets.cave;

import com.hypixel.hytale.builtin.worldgen.cave.prefab.CavePrefabContainer;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.procedurallib.json.SeedResource;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import javax.annotation.Nonnull;

public final class PrefabContainerValue {
    private static final Codec<CaveNodeAsset.CavePrefabValue[]> CAVE_PREFAB_ARRAY_CODEC = new ArrayCodec<>(CaveNodeAsset.CavePrefabValue.CODEC, CaveNodeAsset.CavePrefabValue[]::new);
    public static final BuilderCodec<PrefabContainerValue> CODEC = BuilderCodec.builder(PrefabContainerValue.class, PrefabContainerValue::new)
        .append(
            new KeyedCodec<>("Entries", CAVE_PREFAB_ARRAY_CODEC, true),
            (entry, value) -> entry.entries = value,
            entry -> entry.entries
        )
        .documentation("The cave-prefab entries available to this node.")
        .add()
        .build();

    /**
     * Starts empty, so until Entries is decoded, build makes no per-entry build calls.
     */
    private CaveNodeAsset.CavePrefabValue[] entries = new CaveNodeAsset.CavePrefabValue[0];

    @Nonnull
    CavePrefabContainer build(@Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull CaveNodeAsset.BuildContext context)
        throws WorldGenCompositionException {
        SeedString<?> seed = parentSeed.append(".CavePrefabContainer");
        // Runs before any entry is built, so a bad seed index is reported under "Cave prefab"
        // before any entry's own build work starts.
        CaveNodeAsset.validateSeedIndices(this.entries, "Cave prefab");
        CavePrefabContainer.CavePrefabEntry[] built = new CavePrefabContainer.CavePrefabEntry[this.entries.length];

        // Each built entry keeps its index. Every entry receives the same derived seed and
        // context, so any difference between entries comes from the entry's own values.
        for (int i = 0; i < built.length; i++) {
            built[i] = this.entries[i].build(seed, context);
        }

        return new CavePrefabContainer(built);
    }
}
