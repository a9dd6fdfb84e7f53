/*
 * Decodes a tint setup (an optional default plus ordered conditional entries) and turns it into a
 * TintContainer for world generation. build derives one ".TintContainer" seed from the parent
 * seed, checks the entries' seed indices and then builds each entry on that seed plus its own
 * index. The default comes from the configured value or, when none is set, from a fallback entry.
 * buildDefault gives a container holding only that fallback.
 */
package com.hypixel.hytale.builtin.worldgen.assets.biome;

import com.hypixel.hytale.builtin.worldgen.container.TintContainer;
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

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class TintValue {
   /**
    * Array codec for the "Entries" key, decoding each element with the entry codec.
    */
   private static final Codec<WorldGenBiomeAsset.TintEntryValue[]> TINT_ARRAY_CODEC = new ArrayCodec<>(WorldGenBiomeAsset.TintEntryValue.CODEC, WorldGenBiomeAsset.TintEntryValue[]::new);
   public static final BuilderCodec<TintValue> CODEC = BuilderCodec.<TintValue>builder(TintValue.class, TintValue::new)
      .append(
         new KeyedCodec<>("Default", WorldGenBiomeAsset.TintDefaultValue.CODEC),
         (value, entry) -> value.defaultValue = entry,
         value -> value.defaultValue
      )
      .documentation("The tint selection used when no conditional entry matches.")
      .add()
      .<WorldGenBiomeAsset.TintEntryValue[]>append(
         new KeyedCodec<>("Entries", TINT_ARRAY_CODEC),
         (value, entries) -> value.entries = entries,
         value -> value.entries
      )
      .documentation("The ordered conditional tint selections.")
      .add()
      .build();
   @Nullable
   private WorldGenBiomeAsset.TintDefaultValue defaultValue;
   /**
    * Starts empty, so with no "Entries" key build makes a container with an empty entry list.
    */
   private WorldGenBiomeAsset.TintEntryValue[] entries = new WorldGenBiomeAsset.TintEntryValue[0];

   @Nonnull
   TintContainer build(@Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull WorldGenBiomeAsset.BuildContext context) throws WorldGenCompositionException {
      // Uses the same derivation as buildDefault, so both paths give the container the same seed.
      SeedString<?> seed = parentSeed.append(".TintContainer");
      // Runs before the loop, so anything it rejects fails before any entry is built.
      WorldGenBiomeAsset.validateSeedIndices(this.entries, "Tint");
      ArrayList<TintContainer.TintContainerEntry> built = new ArrayList<>(this.entries.length);

      for (WorldGenBiomeAsset.TintEntryValue entry : this.entries) {
         // Each entry gets its own seed, e.g. seedIndex 3 yields the container seed suffixed with
         // "-3".
         built.add(entry.build(seed.append("-" + entry.seedIndex), context));
      }

      // A missing "Default" falls back to buildDefaultEntry rather than leaving the container
      // without a default.
      return new TintContainer(this.defaultValue == null ? buildDefaultEntry(seed) : this.defaultValue.build(seed, context), built);
   }

   @Nonnull
   static TintContainer buildDefault(@Nonnull SeedString<? extends SeedResource> parentSeed) {
      SeedString<?> seed = parentSeed.append(".TintContainer");
      return new TintContainer(buildDefaultEntry(seed), List.of());
   }

   @Nonnull
   private static TintContainer.DefaultTintContainerEntry buildDefaultEntry(@Nonnull SeedString<? extends SeedResource> seed) {
      // A weighted map with one value at weight 1.0, so every weighted pick returns that value;
      // the constant zero noise goes with it.
      WeightedMap.Builder<Integer> builder = WeightedMap.builder(ArrayUtil.EMPTY_INTEGER_ARRAY);
      builder.put(16711680, 1.0);
      return new TintContainer.DefaultTintContainerEntry(builder.build(), ConstantNoiseProperty.DEFAULT_ZERO);
   }
}
