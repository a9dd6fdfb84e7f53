/*
 * Keeps, on a chunk-store block entity, an augment block's upgrade levels, its current level, the
 * progression key and offset it shares progress through, and the tags nearby benches have granted
 * it. The codec loads and saves all five fields. The rest of the package reads the next level
 * through getLevel(getCurrentLevel() + 1) and raises the level with setCurrentLevel after payment.
 * It also lifts the level from the shared progression when the block enters a world, and adds tags
 * through grantTags. setCurrentLevel clamps to the count of levels, so the levels must be in place
 * before it is called.
 */
package com.hypixel.hytale.builtin.augmentblocks;

import com.hypixel.hytale.builtin.augmentblocks.config.AugmentBlockUpgradeLevel;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A block that players upgrade level by level, from 0 up to the number of its levels. Level n is reached through
 * {@code Levels[n - 1]}. A block with a progression key shares its progress, as the game flag of that key, with the
 * other blocks of the key: progression level p stands for block level p minus the offset.
 */
public class AugmentBlock implements Component<ChunkStore> {
   /**
    * One shared empty array stands in for absent levels, so a block loaded without Levels has a
    * max level of 0 and every getLevel call returns null.
    */
   private static final AugmentBlockUpgradeLevel[] NO_LEVELS = new AugmentBlockUpgradeLevel[0];
   public static final BuilderCodec<AugmentBlock> CODEC = BuilderCodec.builder(AugmentBlock.class, AugmentBlock::new)
      .append(
         new KeyedCodec<>("Levels", new ArrayCodec<>(AugmentBlockUpgradeLevel.CODEC, AugmentBlockUpgradeLevel[]::new)),
         (block, levels) -> block.levels = levels != null ? levels : NO_LEVELS,
         block -> block.levels
      )
      .add()
      .append(new KeyedCodec<>("CurrentLevel", Codec.INTEGER), (block, level) -> block.currentLevel = level, block -> block.currentLevel)
      .add()
      .append(new KeyedCodec<>("ProgressionKey", Codec.STRING), (block, key) -> block.progressionKey = key, block -> block.progressionKey)
      .add()
      .append(new KeyedCodec<>("ProgressionLevelOffset", Codec.INTEGER), (block, offset) -> block.progressionLevelOffset = offset, block -> block.progressionLevelOffset)
      .add()
      .append(
         new KeyedCodec<>("GrantedTags", Codec.STRING_ARRAY),
         (block, tags) -> {
            // Clearing first makes the set hold exactly the decoded tags; a null array leaves it
            // empty.
            block.grantedTags.clear();
            if (tags != null) {
               Collections.addAll(block.grantedTags, tags);
            }
         },
         block -> block.grantedTags.toArray(String[]::new)
      )
      .add()
      .build();
   @Nonnull
   private AugmentBlockUpgradeLevel[] levels = NO_LEVELS;
   private int currentLevel;
   @Nullable
   private String progressionKey;
   private int progressionLevelOffset;
   /**
    * Duplicates are dropped, so granting a tag the block already holds counts as no change in
    * grantTags.
    */
   private final Set<String> grantedTags = new LinkedHashSet<>();

   @Nonnull
   public static ComponentType<ChunkStore, AugmentBlock> getComponentType() {
      return AugmentBlocksPlugin.get().getAugmentBlockComponentType();
   }

   /**
    * The upgrade level that reaches the given level, or null when there is none (0, or past the last).
    */
   @Nullable
   public AugmentBlockUpgradeLevel getLevel(int level) {
      // With three levels, getLevel(1) is levels[0] and getLevel(3) is levels[2], while
      // getLevel(0) and getLevel(4) are null.
      return level >= 1 && level <= this.levels.length ? this.levels[level - 1] : null;
   }

   public int getCurrentLevel() {
      return this.currentLevel;
   }

   public void setCurrentLevel(int currentLevel) {
      // With three levels, 5 becomes 3 and -1 becomes 0.
      this.currentLevel = Math.clamp(currentLevel, 0, this.getMaxLevel());
   }

   public int getMaxLevel() {
      return this.levels.length;
   }

   @Nullable
   public String getProgressionKey() {
      return this.progressionKey;
   }

   public int getProgressionLevelOffset() {
      return this.progressionLevelOffset;
   }

   /**
    * Whether the block holds every one of the tags.
    */
   public boolean hasTags(@Nonnull String[] tags) {
      // An empty array always holds.
      return this.grantedTags.containsAll(List.of(tags));
   }

   /**
    * Returns whether a tag was new.
    */
   public boolean grantTags(@Nonnull String[] tags) {
      // True when at least one of the tags was not held before; callers resave the block only
      // then.
      return Collections.addAll(this.grantedTags, tags);
   }

   @Nonnull
   @Override
   public AugmentBlock clone() {
      AugmentBlock copy = new AugmentBlock();
      // The levels array is shared by reference, while the tag set is copied below, so tags
      // granted to one copy never reach the other.
      copy.levels = this.levels;
      copy.currentLevel = this.currentLevel;
      copy.progressionKey = this.progressionKey;
      copy.progressionLevelOffset = this.progressionLevelOffset;
      copy.grantedTags.addAll(this.grantedTags);
      return copy;
   }
}
