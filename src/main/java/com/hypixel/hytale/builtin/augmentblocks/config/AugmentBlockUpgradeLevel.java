/*
 * Describes one step of an augment block's upgrade, decoded from the block's Levels array: the
 * materials AugmentUpgrades takes from the player and the tags the block must hold first.
 */
package com.hypixel.hytale.builtin.augmentblocks.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;

import javax.annotation.Nonnull;

/**
 * One upgrade level of an augment block: the materials the upgrade costs and the augment tags (granted by nearby
 * benches) the block must hold for it.
 */
public class AugmentBlockUpgradeLevel {
   /**
    * Absent or null arrays fall back to these shared empty ones, so the getters never return null;
    * a level with neither array is free and needs no tag.
    */
   private static final MaterialQuantity[] NO_COST = new MaterialQuantity[0];
   private static final String[] NO_TAGS = new String[0];
   public static final BuilderCodec<AugmentBlockUpgradeLevel> CODEC = BuilderCodec.builder(AugmentBlockUpgradeLevel.class, AugmentBlockUpgradeLevel::new)
      .append(
         new KeyedCodec<>("Cost", new ArrayCodec<>(MaterialQuantity.CODEC, MaterialQuantity[]::new)),
         (level, cost) -> level.cost = cost != null ? cost : NO_COST,
         level -> level.cost
      )
      .add()
      .append(new KeyedCodec<>("RequiredTags", Codec.STRING_ARRAY), (level, tags) -> level.requiredTags = tags != null ? tags : NO_TAGS, level -> level.requiredTags)
      .documentation("Augment tags a bench near the block must grant before this level can be reached.")
      .add()
      .build();
   @Nonnull
   private MaterialQuantity[] cost = NO_COST;
   @Nonnull
   private String[] requiredTags = NO_TAGS;

   @Nonnull
   public MaterialQuantity[] getCost() {
      return this.cost;
   }

   @Nonnull
   public String[] getRequiredTags() {
      // An empty array passes hasTags, so such a level needs no bench.
      return this.requiredTags;
   }
}
