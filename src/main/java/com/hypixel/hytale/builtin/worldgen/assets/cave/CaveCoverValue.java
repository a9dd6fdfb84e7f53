/*
 * Describes one cave cover read by CODEC and turns it into a CaveNodeCoverEntry for a cave node.
 * build derives the cover's seed, turns the block list into a WeightedMap and fills each absent
 * optional field with a default. An absent height threshold or a density of exactly 1 becomes an
 * always-true check, an absent noise mask gets a default noise condition, an absent parent uses
 * the shared default cover parent, and an absent anchor means FLOOR. Diagnostic paths point an
 * invalid block or anchor to its place in the asset.
 */
package com.hypixel.hytale.builtin.worldgen.assets.cave;

import com.hypixel.hytale.blockmask.BlockMask;
import com.hypixel.hytale.builtin.worldgen.assets.WorldGenAssetDiagnostics;
import com.hypixel.hytale.builtin.worldgen.assets.blockmask.BlockMaskResolver;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.HeightThresholdValue;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.NoiseConditionValue;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.PrefabPatternAsset;
import com.hypixel.hytale.builtin.worldgen.cave.CaveNodeType;
import com.hypixel.hytale.builtin.worldgen.util.BlockFluidEntry;
import com.hypixel.hytale.builtin.worldgen.util.condition.RandomCoordinateCondition;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.common.map.WeightedMap;
import com.hypixel.hytale.procedurallib.condition.DefaultCoordinateCondition;
import com.hypixel.hytale.procedurallib.condition.DefaultCoordinateRndCondition;
import com.hypixel.hytale.procedurallib.condition.HeightCondition;
import com.hypixel.hytale.procedurallib.condition.IBlockFluidCondition;
import com.hypixel.hytale.procedurallib.condition.ICoordinateCondition;
import com.hypixel.hytale.procedurallib.condition.ICoordinateRndCondition;
import com.hypixel.hytale.procedurallib.json.SeedResource;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenCompositionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class CaveCoverValue implements CaveNodeAsset.OptionalIndexedValue {
   private static final Codec<CaveNodeAsset.CaveCoverBlockValue[]> COVER_BLOCK_ARRAY_CODEC = new ArrayCodec<>(
      CaveNodeAsset.CaveCoverBlockValue.CODEC, CaveNodeAsset.CaveCoverBlockValue[]::new
   );
   /**
    * Blocks is the only required key; SeedIndex is read with a truncating integer codec, and keys
    * left out keep the field defaults below.
    */
   public static final BuilderCodec<CaveCoverValue> CODEC = BuilderCodec.builder(CaveCoverValue.class, CaveCoverValue::new)
      .append(new KeyedCodec<>("SeedIndex", CaveValueCodecs.TRUNCATING_INTEGER), (value, index) -> value.seedIndex = index, value -> value.seedIndex)
      .documentation("The optional preserved index used to replay the legacy cover seed. Keep present values unique and nonnegative.")
      .add()
      .append(
         new KeyedCodec<>("Blocks", COVER_BLOCK_ARRAY_CODEC, true),
         (value, blocks) -> value.blocks = blocks,
         value -> value.blocks
      )
      .documentation("The weighted blocks or fluids placed by this cave cover.")
      .add()
      .append(
         new KeyedCodec<>("HeightThreshold", PrefabPatternAsset.HEIGHT_THRESHOLD_CODEC),
         (value, threshold) -> value.heightThreshold = threshold,
         value -> value.heightThreshold
      )
      .documentation("The optional world-height condition for cave-cover placement.")
      .add()
      .append(
         new KeyedCodec<>("NoiseMask", NoiseConditionValue.CODEC),
         (value, condition) -> value.noiseMask = condition,
         value -> value.noiseMask
      )
      .documentation("The optional noise condition for cave-cover placement.")
      .add()
      .append(
         new KeyedCodec<>("Density", Codec.DOUBLE),
         (value, density) -> value.density = density,
         value -> value.density
      )
      .documentation("The probability of placing this cover at an eligible coordinate. The default is 1.")
      .add()
      .append(
         new KeyedCodec<>("Parent", BlockMask.CHILD_ASSET_CODEC),
         (value, parent) -> value.parent = parent,
         value -> value.parent
      )
      .documentation("The optional Blocks mask key or inline asset that selects substrate blocks and fluids below this cover.")
      .add()
      .append(
         new KeyedCodec<>("AnchorType", Codec.STRING),
         (value, type) -> value.anchorType = type,
         value -> value.anchorType
      )
      .documentation("The cave surface used as the cover anchor. The default is FLOOR.")
      .add()
      .build();
   @Nullable
   private Integer seedIndex;
   /**
    * Starts empty so build can test the length, and build rejects a cover whose array is still
    * empty.
    */
   private CaveNodeAsset.CaveCoverBlockValue[] blocks = new CaveNodeAsset.CaveCoverBlockValue[0];
   @Nullable
   private HeightThresholdValue heightThreshold;
   @Nullable
   private NoiseConditionValue noiseMask;
   /**
    * 1.0 means place at every eligible coordinate, and build then adds no random condition.
    */
   private double density = 1.0;
   @Nullable
   private String parent;
   @Nullable
   private String anchorType;

   @Nullable
   @Override
   public Integer seedIndex() {
      return this.seedIndex;
   }

   @Nonnull
   CaveNodeType.CaveNodeCoverEntry build(@Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull CaveNodeAsset.BuildContext context) throws WorldGenCompositionException {
      // Without SeedIndex the cover reuses the node's seed; with SeedIndex 2 it appends
      // "-cover#2", so covers with different indices get different seed strings.
      SeedString<? extends SeedResource> seed = this.seedIndex == null ? parentSeed : parentSeed.append("-cover#" + this.seedIndex);
      SeedString<?> fullSeed = seed.append(".CaveNodeCoverEntry");
      // A cover with no blocks fails under the path Covers.Blocks instead of producing an empty
      // weighted map.
      if (this.blocks.length == 0) {
         throw WorldGenAssetDiagnostics.invalid("Covers.Blocks", "Cave cover has no blocks");
      } else {
         WeightedMap.Builder<CaveNodeType.CaveNodeCoverEntry.Entry> weightedBlocksBuilder = WeightedMap.builder(CaveNodeType.CaveNodeCoverEntry.Entry.EMPTY_ARRAY);

         for (int i = 0; i < this.blocks.length; i++) {
            CaveNodeAsset.CaveCoverBlockValue entry = this.blocks[i];
            // Each block is built with the path Blocks[i] attached, so a failure in the second
            // entry is reported as Blocks[1].
            BlockFluidEntry block = WorldGenAssetDiagnostics.at("Blocks[" + i + "]", entry.block, value -> value.build());
            weightedBlocksBuilder.put(new CaveNodeType.CaveNodeCoverEntry.Entry(block, entry.offset), entry.weight);
         }

         // The height condition is built from fullSeed, the same seed the noise condition uses.
         ICoordinateRndCondition heightThreshold = this.heightThreshold == null
            ? DefaultCoordinateRndCondition.DEFAULT_TRUE
            : new HeightCondition(this.heightThreshold.build(fullSeed, context));
         // With no NoiseMask a default noise condition is still built from fullSeed instead of an
         // always-true one.
         ICoordinateCondition noiseMask = this.noiseMask == null ? NoiseConditionValue.buildDefault(fullSeed) : this.noiseMask.build(fullSeed, context);
         // The comparison is exact: only 1.0 skips the random condition, and every other value,
         // including values above 1 or below 0, goes into RandomCoordinateCondition.
         ICoordinateCondition density = this.density == 1.0 ? DefaultCoordinateCondition.DEFAULT_TRUE : new RandomCoordinateCondition(this.density);
         IBlockFluidCondition parent = CaveNodeAsset.DEFAULT_COVER_PARENT;
         if (this.parent != null) {
            // A Parent key or inline mask is resolved through the context's block-mask lookup and
            // replaces the default parent.
            parent = BlockMaskResolver.blocks(this.parent, context::resolveBlockMask);
         }

         return new CaveNodeType.CaveNodeCoverEntry(
            weightedBlocksBuilder.build(),
            heightThreshold,
            noiseMask,
            density,
            parent,
            this.anchorType == null
               ? CaveNodeType.CaveNodeCoverType.FLOOR
               : WorldGenAssetDiagnostics.enumValue(CaveNodeType.CaveNodeCoverType.class, this.anchorType, "AnchorType")
         );
      }
   }
}
