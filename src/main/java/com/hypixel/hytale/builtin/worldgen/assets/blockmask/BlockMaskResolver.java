/*
 * Turns block-mask assets, looked up by key, into world-gen conditions that hold numeric block and
 * fluid ids. `blocks` builds a set condition from a plain block list. `replacement` builds a
 * default mask plus per-block masks, and caches the result in a registry taken from the seed,
 * first under a file key from the build context and then under a structural key of the unresolved
 * mask. Block and fluid names are resolved through the asset maps, and an unknown name or an empty
 * entry throws a diagnostic error. `ResolutionKey` lets identical mask definitions from different
 * files share one condition.
 */
package com.hypixel.hytale.builtin.worldgen.assets.blockmask;

import com.hypixel.hytale.assetstore.map.BlockTypeAssetMap;
import com.hypixel.hytale.blockmask.BlockMask;
import com.hypixel.hytale.builtin.worldgen.SeedStringResource;
import com.hypixel.hytale.builtin.worldgen.assets.WorldGenAssetDiagnostics;
import com.hypixel.hytale.builtin.worldgen.assets.prefab.PrefabPatternAsset;
import com.hypixel.hytale.builtin.worldgen.loader.prefab.BlockPlacementMaskRegistry;
import com.hypixel.hytale.builtin.worldgen.util.BlockFluidEntry;
import com.hypixel.hytale.builtin.worldgen.util.ResolvedBlockArray;
import com.hypixel.hytale.builtin.worldgen.util.condition.BlockMaskCondition;
import com.hypixel.hytale.builtin.worldgen.util.condition.HashSetBlockFluidCondition;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.procedurallib.json.SeedResource;
import com.hypixel.hytale.procedurallib.json.SeedString;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.prefab.selection.mask.BlockPattern;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMaps;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class BlockMaskResolver {
	private BlockMaskResolver() {
	}

	/**
	 * Resolves `key` and requires a `Blocks` selection; a null or any other mask kind fails the
	 * `instanceof` test and throws. The condition is built from the entry set of the resolved
	 * array, so block-and-fluid pairs listed twice collapse into one.
	 */
	@Nonnull
	public static HashSetBlockFluidCondition blocks(@Nonnull String key, @Nonnull Function<String, BlockMask> resolver) {
		BlockMask selection = resolver.apply(key);
		if (!(selection instanceof BlockMask.Blocks values)) {
			throw WorldGenAssetDiagnostics.invalid("Block", "Block selection does not exist: " + key);
		} else {
			return new HashSetBlockFluidCondition(buildResolvedBlocks(values.blocks()).getEntrySet());
		}
	}

	/**
	 * Looks up in three steps: the file-level cache under the context's cache key, then the
	 * structural cache under a `ResolutionKey`, and only then a fresh build. A structural hit is
	 * also stored under the file key, so the next lookup for that file stops at the first step.
	 */
	@Nonnull
	public static BlockMaskCondition replacement(
		@Nonnull String key, @Nonnull SeedString<? extends SeedResource> parentSeed, @Nonnull PrefabPatternAsset.BuildContext context
	) {
		BlockMask selected = context.resolveBlockMask(key);
		if (!(selected instanceof BlockMask.Replacement mask)) {
			throw WorldGenAssetDiagnostics.invalid("Mask", "Replacement block mask does not exist: " + key);
		} else {
			List<BlockMask.ReplacementRule> defaultRules = mask.defaults();
			List<BlockMask.Specific> specific = mask.specific();
			// The suffix is appended before any cache lookup, so the parent seed is changed even
			// when a cached condition is returned.
			parentSeed.append(".BlockMaskCondition");
			String cacheKey = context.blockMaskCacheKey();
			// Without a `SeedStringResource` there is no registry, so both caches are skipped and
			// every call builds a new condition.
			BlockPlacementMaskRegistry registry = parentSeed.get() instanceof SeedStringResource resource ? resource.getBlockMaskRegistry() : null;
			if (cacheKey != null && registry != null) {
				BlockMaskCondition cached = registry.getIfPresentFileMask(cacheKey);
				if (cached != null) {
					return cached;
				}
			}

			// Stays null when there is no registry; it is only read again inside the registry
			// branch at the end.
			BlockMaskResolver.ResolutionKey resolvedKey = null;
			if (registry != null) {
				resolvedKey = new BlockMaskResolver.ResolutionKey(mask);
				BlockMaskCondition cachedx = registry.getIfPresentResolvedMask(resolvedKey);
				if (cachedx != null) {
					if (cacheKey != null) {
						registry.putFileMask(cacheKey, cachedx);
					}

					return cachedx;
				}
			}

			// A null defaults list falls back to the shared `DEFAULT_MASK`. An empty list instead
			// gives a mask with zero rules.
			BlockMaskCondition.Mask defaultMask = defaultRules == null ? BlockMaskCondition.DEFAULT_MASK : new BlockMaskCondition.Mask(buildMaskRules(defaultRules));
			// The immutable empty map serves when there are no specific entries; it is swapped for
			// a writable map before the first put.
			Long2ObjectMap<BlockMaskCondition.Mask> specificMasks = Long2ObjectMaps.emptyMap();
			if (!specific.isEmpty()) {
				specificMasks = new Long2ObjectOpenHashMap<>();

				for (BlockMask.Specific value : specific) {
					ResolvedBlockArray blocks = buildResolvedBlocks(value.blocks());
					BlockMaskCondition.Mask rule = new BlockMaskCondition.Mask(buildMaskRules(value.rules()));

					// Each listed block is widened to every sub-key of its block type, so all
					// variants of that type share the rule. Rotation is ignored here. If two
					// specific entries cover the same block and fluid, the later `put` wins.
					for (BlockFluidEntry block : blocks.getEntries()) {
						BlockType blockAsset = BlockType.getAssetMap().getAsset(block.blockId());
						if (blockAsset == null) {
							throw WorldGenAssetDiagnostics.invalid("Block", "Specific mask block does not exist: " + block.blockId());
						}

						for (String blockKey : BlockType.getAssetMap().getSubKeys(blockAsset.getId())) {
							int index = BlockType.getAssetMap().getIndex(blockKey);
							// `Integer.MIN_VALUE` is how the asset map reports a key it has no
							// index for. Here that ends the build with an error.
							if (index == -2147483648) {
								throw WorldGenAssetDiagnostics.invalid("Block", "Block does not exist: " + blockKey);
							}

							// The map key packs the variant's block index and the entry's fluid id
							// into one long, so the same block with a different fluid gets its own
							// rule.
							specificMasks.put(MathUtil.packLong(index, block.fluidId()), rule);
						}
					}
				}
			}

			BlockMaskCondition result;
			if (registry == null) {
				result = new BlockMaskCondition();
				result.set(defaultMask, specificMasks);
			} else {
				// With a registry, the condition is obtained through `retainOrAllocateMask` and
				// recorded under both the structural key and, if present, the file key.
				result = registry.retainOrAllocateMask(defaultMask, specificMasks);
				registry.putResolvedMask(resolvedKey, result);
				if (cacheKey != null) {
					registry.putFileMask(cacheKey, result);
				}
			}

			return result;
		}
	}

	/**
	 * Errors raised while resolving an element are reported through `WorldGenAssetDiagnostics.at`
	 * under the path `Blocks[i]`, so a bad entry can be located by its position.
	 */
	@Nonnull
	private static ResolvedBlockArray buildResolvedBlocks(@Nonnull List<BlockMask.Block> values) {
		BlockFluidEntry[] entries = new BlockFluidEntry[values.size()];

		for (int i = 0; i < entries.length; i++) {
			entries[i] = WorldGenAssetDiagnostics.at("Blocks[" + i + "]", values.get(i), BlockMaskResolver::buildResolvedBlock);
		}

		return new ResolvedBlockArray(entries);
	}

	/**
	 * Absent parts stay 0. A block string is decoded into a type key plus rotation, and the fluid
	 * is looked up by name. Both lookups run before the check that at least one part was given, so
	 * an entry with neither part reaches that check and throws there.
	 */
	@Nonnull
	private static BlockFluidEntry buildResolvedBlock(@Nonnull BlockMask.Block value) {
		int blockId = 0;
		int rotation = 0;
		int fluidId = 0;
		if (value.block() != null) {
			BlockPattern.BlockEntry key = BlockPattern.BlockEntry.decode(value.block());
			blockId = BlockType.getAssetMap().getIndex(key.blockTypeKey());
			if (blockId == -2147483648) {
				throw WorldGenAssetDiagnostics.invalid("Block", "Block does not exist: " + value.block());
			}

			rotation = key.rotation();
		}

		if (value.fluid() != null) {
			fluidId = Fluid.getAssetMap().getIndex(value.fluid());
			if (fluidId == -2147483648) {
				throw WorldGenAssetDiagnostics.invalid("Fluid", "Fluid does not exist: " + value.fluid());
			}
		}

		if (value.block() == null && value.fluid() == null) {
			throw WorldGenAssetDiagnostics.invalid("Block", "Block entry must have Block or Fluid");
		} else {
			return new BlockFluidEntry(blockId, rotation, fluidId);
		}
	}

	/**
	 * Example: rules [A, wildcard true, B, wildcard false]. A goes to slot 0. The first wildcard
	 * goes to slot 3, leaving tail at 3. B goes to slot 1. The second wildcard shifts slot 3 down
	 * to slot 2 and takes slot 3 itself. The result is [A, B, WILDCARD_TRUE, WILDCARD_FALSE]. The
	 * head and tail always meet, because every rule takes exactly one slot.
	 */
	@Nonnull
	private static BlockMaskCondition.MaskEntry[] buildMaskRules(@Nonnull List<BlockMask.ReplacementRule> values) {
		BlockMaskCondition.MaskEntry[] entries = new BlockMaskCondition.MaskEntry[values.size()];
		int head = 0;
		int tail = entries.length;

		// Non-wildcard rules fill the array from the front; wildcards are gathered at the end in their original order.
		for (BlockMask.ReplacementRule value : values) {
			if (value.wildcard()) {
				// The shift frees the last slot, so wildcards seen earlier stay ahead of later
				// ones instead of being overwritten.
				if (tail < entries.length) {
					System.arraycopy(entries, tail, entries, tail - 1, entries.length - tail);
				}

				entries[entries.length - 1] = value.replace()
					? BlockMaskCondition.MaskEntry.WILDCARD_TRUE
					: BlockMaskCondition.MaskEntry.WILDCARD_FALSE;
				tail--;
			} else {
				entries[head++] = buildVariantMaskEntry(value);
			}
		}

		return entries;
	}

	/**
	 * Only non-wildcard rules reach this method. A block name expands to one entry per sub-key,
	 * with rotation 0 and the rule's fluid id. A fluid-only rule yields a single entry with block
	 * 0.
	 */
	@Nonnull
	private static BlockMaskCondition.MaskEntry buildVariantMaskEntry(@Nonnull BlockMask.ReplacementRule value) {
		ArrayList<BlockFluidEntry> resolved = new ArrayList<>();
		int fluidId = 0;
		if (value.fluid() != null) {
			fluidId = Fluid.getAssetMap().getIndex(value.fluid());
			if (fluidId == -2147483648) {
				throw WorldGenAssetDiagnostics.invalid("Fluid", "Fluid does not exist: " + value.fluid());
			}
		}

		if (value.block() != null) {
			BlockTypeAssetMap<String, BlockType> assetMap = BlockType.getAssetMap();
			// The name must exist as an asset itself before its sub-keys are listed; a missing
			// base name throws instead of quietly yielding no entries.
			if (assetMap.getAsset(value.block()) == null) {
				throw WorldGenAssetDiagnostics.invalid("Block", "Block does not exist: " + value.block());
			}

			for (String key : assetMap.getSubKeys(value.block())) {
				int blockId = assetMap.getIndex(key);
				if (blockId == -2147483648) {
					throw WorldGenAssetDiagnostics.invalid("Block", "Block does not exist: " + key);
				}

				resolved.add(new BlockFluidEntry(blockId, 0, fluidId));
			}
		} else {
			if (value.fluid() == null) {
				throw WorldGenAssetDiagnostics.invalid("Mask", "Mask rule must have Block, Fluid, or Wildcard");
			}

			resolved.add(new BlockFluidEntry(0, 0, fluidId));
		}

		BlockMaskCondition.MaskEntry entry = new BlockMaskCondition.MaskEntry();
		entry.set(new ResolvedBlockArray(resolved.toArray(BlockFluidEntry[]::new)), value.replace());
		return entry;
	}

	/**
	 * A structural cache key built from the unresolved asset strings, not from resolved ids. Two
	 * masks match only if their rules and specific entries are equal in the same order. A null
	 * defaults list does not match an empty one: null hashes as 1 and an empty list as 31, and
	 * `sameRules` rejects null against non-null.
	 */
	private static final class ResolutionKey {
		@Nullable
		private final BlockMaskResolver.ResolutionKey.MaskRuleKey[] defaultRules;
		private final BlockMaskResolver.ResolutionKey.SpecificMaskKey[] specific;
		private final int hash;

		private ResolutionKey(@Nonnull BlockMask.Replacement value) {
			this.defaultRules = copyRules(value.defaults());
			this.specific = new BlockMaskResolver.ResolutionKey.SpecificMaskKey[value.specific().size()];

			for (int i = 0; i < value.specific().size(); i++) {
				BlockMask.Specific item = value.specific().get(i);
				this.specific[i] = new BlockMaskResolver.ResolutionKey.SpecificMaskKey(copyBlocks(item.blocks()), copyRules(item.rules()));
			}

			// The hash is computed once here, because the key's arrays are private copies that are
			// never modified afterwards.
			this.hash = deepHash(this.defaultRules, this.specific);
		}

		public int hashCode() {
			return this.hash;
		}

		/**
		 * The cached hash is compared first as a cheap rejection before the element-by-element
		 * comparisons.
		 */
		public boolean equals(Object other) {
			return other instanceof BlockMaskResolver.ResolutionKey key
				&& this.hash == key.hash
				&& sameRules(this.defaultRules, key.defaultRules)
				&& sameSpecific(this.specific, key.specific);
		}

		/**
		 * Follows the usual 31-multiplier array hash over the defaults and each specific entry,
		 * then mixes in the count of specific entries.
		 */
		private static int deepHash(
			@Nullable BlockMaskResolver.ResolutionKey.MaskRuleKey[] defaultRules, @Nonnull BlockMaskResolver.ResolutionKey.SpecificMaskKey[] specific
		) {
			int hash = defaultRules == null ? 1 : rulesHash(defaultRules);

			for (BlockMaskResolver.ResolutionKey.SpecificMaskKey item : specific) {
				hash = 31 * hash + blocksHash(item.blocks);
				hash = 31 * hash + rulesHash(item.rules);
			}

			return 31 * hash + specific.length;
		}

		@Nonnull
		private static BlockMaskResolver.ResolutionKey.BlockFluidKey[] copyBlocks(@Nonnull List<BlockMask.Block> values) {
			BlockMaskResolver.ResolutionKey.BlockFluidKey[] copy = new BlockMaskResolver.ResolutionKey.BlockFluidKey[values.size()];

			for (int i = 0; i < values.size(); i++) {
				copy[i] = new BlockMaskResolver.ResolutionKey.BlockFluidKey(values.get(i).block(), values.get(i).fluid());
			}

			return copy;
		}

		@Nullable
		private static BlockMaskResolver.ResolutionKey.MaskRuleKey[] copyRules(@Nullable List<BlockMask.ReplacementRule> values) {
			if (values == null) {
				return null;
			} else {
				BlockMaskResolver.ResolutionKey.MaskRuleKey[] copy = new BlockMaskResolver.ResolutionKey.MaskRuleKey[values.size()];

				for (int i = 0; i < values.size(); i++) {
					copy[i] = new BlockMaskResolver.ResolutionKey.MaskRuleKey(
						values.get(i).block(), values.get(i).fluid(), values.get(i).wildcard(), values.get(i).replace()
					);
				}

				return copy;
			}
		}

		/**
		 * The final length term means arrays that differ only by a trailing entry whose fields are
		 * both null still hash differently.
		 */
		private static int blocksHash(@Nonnull BlockMaskResolver.ResolutionKey.BlockFluidKey[] values) {
			int hash = 1;

			for (BlockMaskResolver.ResolutionKey.BlockFluidKey value : values) {
				hash = 31 * hash + Objects.hashCode(value.block);
				hash = 31 * hash + Objects.hashCode(value.fluid);
			}

			return 31 * hash + values.length;
		}

		private static int rulesHash(@Nonnull BlockMaskResolver.ResolutionKey.MaskRuleKey[] values) {
			int hash = 1;

			for (BlockMaskResolver.ResolutionKey.MaskRuleKey value : values) {
				hash = 31 * hash + Objects.hashCode(value.block);
				hash = 31 * hash + Objects.hashCode(value.fluid);
				hash = 31 * hash + Boolean.hashCode(value.wildcard);
				hash = 31 * hash + Boolean.hashCode(value.replace);
			}

			return 31 * hash + values.length;
		}

		private static boolean sameBlocks(
			@Nonnull BlockMaskResolver.ResolutionKey.BlockFluidKey[] left, @Nonnull BlockMaskResolver.ResolutionKey.BlockFluidKey[] right
		) {
			if (left.length != right.length) {
				return false;
			} else {
				for (int i = 0; i < left.length; i++) {
					if (!Objects.equals(left[i].block, right[i].block) || !Objects.equals(left[i].fluid, right[i].fluid)) {
						return false;
					}
				}

				return true;
			}
		}

		private static boolean sameRules(
			@Nullable BlockMaskResolver.ResolutionKey.MaskRuleKey[] left, @Nullable BlockMaskResolver.ResolutionKey.MaskRuleKey[] right
		) {
			// The identity check also covers both sides being null, which counts as equal.
			if (left == right) {
				return true;
			} else if (left == null || right == null || left.length != right.length) {
				return false;
			} else {
				for (int i = 0; i < left.length; i++) {
					if (!Objects.equals(left[i].block, right[i].block)
						|| !Objects.equals(left[i].fluid, right[i].fluid)
						|| left[i].wildcard != right[i].wildcard
						|| left[i].replace != right[i].replace) {
						return false;
					}
				}

				return true;
			}
		}

		private static boolean sameSpecific(
			@Nonnull BlockMaskResolver.ResolutionKey.SpecificMaskKey[] left, @Nonnull BlockMaskResolver.ResolutionKey.SpecificMaskKey[] right
		) {
			if (left.length != right.length) {
				return false;
			} else {
				for (int i = 0; i < left.length; i++) {
					if (!sameBlocks(left[i].blocks, right[i].blocks) || !sameRules(left[i].rules, right[i].rules)) {
						return false;
					}
				}

				return true;
			}
		}

		private static record BlockFluidKey(@Nullable String block, @Nullable String fluid) {
		}

		private static record MaskRuleKey(@Nullable String block, @Nullable String fluid, boolean wildcard, boolean replace) {
		}

		private static record SpecificMaskKey(
			@Nonnull BlockMaskResolver.ResolutionKey.BlockFluidKey[] blocks, @Nonnull BlockMaskResolver.ResolutionKey.MaskRuleKey[] rules
		) {
		}
	}
}
