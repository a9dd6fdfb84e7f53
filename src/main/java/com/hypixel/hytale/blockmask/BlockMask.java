/*
 * Defines block mask assets, which are loaded by id into a shared asset map and decoded by a
 * type-dispatching codec into one of two subclasses. Blocks holds an ordered list of block or
 * fluid entries. Replacement holds optional fallback rules plus rule groups chosen by source block
 * or fluid. The nested Block, ReplacementRule and Specific value classes carry their own codecs,
 * and the validator on Block and ReplacementRule rejects entries naming none of block, fluid or
 * wildcard. CODEC only knows the two subclass type names after registerCodecs has run, and every
 * list accessor wraps its array in an immutable List.
 */
package com.hypixel.hytale.blockmask;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetCodecMapCodec;
import com.hypixel.hytale.assetstore.codec.ContainedAssetCodec;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.codec.validation.ValidationResults;

import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class BlockMask implements JsonAssetWithMap<String, DefaultAssetMap<String, BlockMask>> {
	public static final DefaultAssetMap<String, BlockMask> ASSET_MAP = new DefaultAssetMap<>();
	/**
	 * The first pair of lambdas writes and reads the asset id, and the second pair holds the
	 * asset's extra info data.
	 */
	public static final AssetCodecMapCodec<String, BlockMask> CODEC = new AssetCodecMapCodec<>(
			Codec.STRING, (asset, value) -> asset.id = value, asset -> asset.id,
			(asset, value) -> asset.data = value, asset -> asset.data
	);
	/**
	 * Built on CODEC, so it can handle BlockMask values written as strings only after the subclass
	 * types are registered.
	 */
	public static final Codec<String> CHILD_ASSET_CODEC = new ContainedAssetCodec<>(BlockMask.class, CODEC);
	/**
	 * Read and set only inside the synchronized registerCodecs, so concurrent or repeated calls
	 * register each type once.
	 */
	private static boolean codecsRegistered = false;
	private String id;
	private AssetExtraInfo.Data data;

	public static synchronized void registerCodecs() {
		if (!codecsRegistered) {
			CODEC.register("Replacement", Replacement.class, BlockMask.Replacement.CODEC);
			CODEC.register("Blocks", Blocks.class, BlockMask.Blocks.CODEC);
			// The flag is set after both registrations, so any later call does nothing.
			codecsRegistered = true;
		}
	}

	@Nonnull
	public static AssetStore<String, BlockMask, DefaultAssetMap<String, BlockMask>> getAssetStore() {
		return AssetRegistry.getAssetStore(BlockMask.class);
	}

	@Nonnull
	public String getId() {
		return this.id;
	}

	public static final class Block {
		public static final BuilderCodec<Block> CODEC = BuilderCodec.builder(
				        Block.class, Block::new
				)
				.append(
						new KeyedCodec<>("Block", Codec.STRING), (value, block) -> value.block = block,
						value -> value.block
				)
				.documentation("The block key matched by this entry. At least Block or Fluid is required.")
				.add()
				.append(
						new KeyedCodec<>("Fluid", Codec.STRING), (value, fluid) -> value.fluid = fluid,
						value -> value.fluid
				)
				.documentation("The fluid key matched by this entry. At least Block or Fluid is required.")
				.add()
				.validator((value, results) -> validateEntry(value.block, value.fluid, false, results))
				.build();
		@Nullable
		private String block;
		@Nullable
		private String fluid;

		@Nullable
		public String block() {
			return this.block;
		}

		@Nullable
		public String fluid() {
			return this.fluid;
		}
	}

	public static final class Blocks extends BlockMask {
		public static final BuilderCodec<Blocks> CODEC = BuilderCodec.builder(
				        Blocks.class, Blocks::new
				)
				.appendInherited(
						new KeyedCodec<>("Blocks", new ArrayCodec<>(Block.CODEC, Block[]::new), true),
						(asset, value) -> asset.blocks = value, asset -> asset.blocks,
						(asset, parent) -> asset.blocks = parent.blocks
				)
				.documentation("The ordered block and fluid pairs matched by this selection. An empty array matches nothing.")
				.add()
				.build();
		/**
		 * Starts empty, so a Blocks asset with no decoded entries matches nothing.
		 */
		private Block[] blocks = new Block[0];

		@Nonnull
		public List<Block> blocks() {
			// List.of copies the array into an unmodifiable list, so callers cannot change the
			// stored entries, and it throws NullPointerException if any element is null.
			return List.of(this.blocks);
		}
	}

	public static final class ReplacementRule {
		public static final BuilderCodec<ReplacementRule> CODEC = BuilderCodec.builder(
				        ReplacementRule.class, ReplacementRule::new
				)
				.append(
						new KeyedCodec<>("Block", Codec.STRING), (value, block) -> value.block = block,
						value -> value.block
				)
				.documentation("The target block key matched by this rule, including its variants.")
				.add()
				.append(
						new KeyedCodec<>("Fluid", Codec.STRING), (value, fluid) -> value.fluid = fluid,
						value -> value.fluid
				)
				.documentation("The target fluid key matched by this rule.")
				.add()
				.append(
						new KeyedCodec<>("Wildcard", Codec.BOOLEAN), (value, wildcard) -> value.wildcard = wildcard,
						value -> value.wildcard
				)
				.documentation("Whether this rule matches remaining targets after explicit rules. The default is false.")
				.add()
				.append(
						new KeyedCodec<>("Replace", Codec.BOOLEAN), (value, replace) -> value.replace = replace,
						value -> value.replace
				)
				.documentation("Whether this rule allows replacement. The default is true. The first matching explicit rule takes precedence.")
				.add()
				.validator((value, results) -> validateEntry(value.block, value.fluid, value.wildcard, results))
				.build();
		@Nullable
		private String block;
		@Nullable
		private String fluid;
		/**
		 * The field initializers give the documented defaults: wildcard false and replace true.
		 */
		private boolean wildcard;
		private boolean replace = true;

		@Nullable
		public String block() {
			return this.block;
		}

		@Nullable
		public String fluid() {
			return this.fluid;
		}

		public boolean wildcard() {
			return this.wildcard;
		}

		public boolean replace() {
			return this.replace;
		}
	}

	public static final class Replacement extends BlockMask {
		public static final BuilderCodec<Replacement> CODEC = BuilderCodec.builder(
				        Replacement.class, Replacement::new
				)
				.appendInherited(
						new KeyedCodec<>("Default", new ArrayCodec<>(ReplacementRule.CODEC, ReplacementRule[]::new)),
						(asset, value) -> asset.defaults = value, asset -> asset.defaults,
						(asset, parent) -> asset.defaults = parent.defaults
				)
				.documentation("The ordered fallback rules. If absent, targets with an empty block or fluid are allowed.")
				.add()
				.appendInherited(
						new KeyedCodec<>("Specific", new ArrayCodec<>(Specific.CODEC, Specific[]::new)),
						(asset, value) -> asset.specific = value, asset -> asset.specific,
						(asset, parent) -> asset.specific = parent.specific
				)
				.documentation("The rule groups selected by source blocks or fluids. Later groups override earlier groups for the same source.")
				.add()
				.build();
		@Nullable
		private ReplacementRule[] defaults;
		/**
		 * Defaults to empty, so a Replacement with no Specific key has no source-specific groups.
		 */
		private Specific[] specific = new Specific[0];

		@Nullable
		public List<ReplacementRule> defaults() {
			return this.defaults == null ? null : List.of(this.defaults);
		}

		@Nonnull
		public List<Specific> specific() {
			return List.of(this.specific);
		}
	}

	public static final class Specific {
		public static final BuilderCodec<Specific> CODEC = BuilderCodec.builder(
				        Specific.class, Specific::new
				)
				.append(
						new KeyedCodec<>("Blocks", new ArrayCodec<>(Block.CODEC, Block[]::new), true),
						(value, blocks) -> value.blocks = blocks, value -> value.blocks
				)
				.documentation("The source blocks or fluids that select this rule group. Block variants also select this group.")
				.add()
				.append(
						new KeyedCodec<>("Rule", new ArrayCodec<>(ReplacementRule.CODEC, ReplacementRule[]::new), true),
						(value, rules) -> value.rules = rules, value -> value.rules
				)
				.documentation("The ordered replacement rules for the selected source blocks or fluids.")
				.add()
				.build();
		/**
		 * Both arrays start empty, so the accessors never see a null array unless the codec
		 * assigns one.
		 */
		private Block[] blocks = new Block[0];
		private ReplacementRule[] rules = new ReplacementRule[0];

		@Nonnull
		public List<Block> blocks() {
			return List.of(this.blocks);
		}

		@Nonnull
		public List<ReplacementRule> rules() {
			return List.of(this.rules);
		}
	}

	/**
	 * Fails only when all three are missing; for example Block "x" with no Fluid passes, and a
	 * null fluid with wildcard true passes.
	 */
	private static void validateEntry(@Nullable String block, @Nullable String fluid, boolean wildcard, @Nonnull ValidationResults results) {
		if (block == null && fluid == null && !wildcard) {
			results.fail("Block mask entry must have Block, Fluid, or Wildcard");
		}
	}
}
