/*
 * Component stored on a bench's block entity and saved through CODEC. The tag logic itself lives
 * elsewhere. refreshGrantedAugmentTags forwards to a static refresher; both CraftingPlugin's add
 * system and upgradeTier call it, and upgradeTier then notifies a static listener. Both hooks are
 * single static fields, so one setting applies to every bench, and a null hook makes its call a
 * no-op.
 */
package com.hypixel.hytale.builtin.crafting.component;

import com.hypixel.hytale.builtin.crafting.CraftingPlugin;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * A crafting bench block: its tier, and the augment tags it grants to the augment blocks within its radius. Other
 * features hook in through two static callbacks: one refreshes the granted tags around a bench (when it appears and
 * when its tier changes), one hears of each tier upgrade.
 */
public class BenchBlock implements Component<ChunkStore> {
   /**
    * Shared empty default. Decoding maps a null tag array to this, so getGrantedAugmentTags never
    * returns null.
    */
   private static final String[] NO_TAGS = new String[0];
   /**
    * AugmentRadius has no documentation entry. Its field default of 16 applies to a new instance.
    */
   public static final BuilderCodec<BenchBlock> CODEC = BuilderCodec.builder(BenchBlock.class, BenchBlock::new)
      .append(new KeyedCodec<>("TierLevel", Codec.INTEGER), (bench, tier) -> bench.tierLevel = tier, bench -> bench.tierLevel)
      .documentation("The bench's tier, from 1.")
      .add()
      .append(new KeyedCodec<>("GrantedAugmentTags", Codec.STRING_ARRAY), (bench, tags) -> bench.grantedAugmentTags = tags != null ? tags : NO_TAGS, bench -> bench.grantedAugmentTags)
      .documentation("The augment tags the bench grants to augment blocks within its augment radius.")
      .add()
      .append(new KeyedCodec<>("AugmentRadius", Codec.DOUBLE), (bench, radius) -> bench.augmentRadius = radius, bench -> bench.augmentRadius)
      .add()
      .build();
   /**
    * Volatile so that a set from one thread is seen by the others. Callers copy it into a local
    * before the null check, so it cannot turn null between the check and the call.
    */
   @Nullable
   private static volatile BenchBlock.GrantedAugmentTagsRefresher grantedAugmentTagsRefresher;
   @Nullable
   private static volatile BenchBlock.TierUpgradedListener tierUpgradedListener;
   /**
    * Starts at 1. In this class upgradeTier raises it by exactly one per call, with no upper
    * bound.
    */
   private int tierLevel = 1;
   @Nonnull
   private String[] grantedAugmentTags = NO_TAGS;
   private double augmentRadius = 16.0;

   @Nonnull
   public static ComponentType<ChunkStore, BenchBlock> getComponentType() {
      return CraftingPlugin.get().getBenchBlockComponentType();
   }

   public static void setGrantedAugmentTagsRefresher(@Nullable BenchBlock.GrantedAugmentTagsRefresher refresher) {
      grantedAugmentTagsRefresher = refresher;
   }

   public static void setTierUpgradedListener(@Nullable BenchBlock.TierUpgradedListener listener) {
      tierUpgradedListener = listener;
   }

   public int getTierLevel() {
      return this.tierLevel;
   }

   /**
    * Returns the internal array itself, so writing into it changes this component. clone is what
    * makes an independent copy.
    */
   @Nonnull
   public String[] getGrantedAugmentTags() {
      return this.grantedAugmentTags;
   }

   public double getAugmentRadius() {
      return this.augmentRadius;
   }

   /**
    * Raises the bench at the position to the next tier, then refreshes the tags it grants and tells the listener.
    */
   public void upgradeTier(@Nonnull ChunkGrid chunkGrid, @Nonnull Vector3i pos) {
      // The tier is raised first, so the refresher already sees the new tier. For example, going
      // from tier 2 gives a refresher that reads 3 and a listener that receives 3.
      this.tierLevel++;
      refreshGrantedAugmentTags(chunkGrid, pos, this);
      BenchBlock.TierUpgradedListener listener = tierUpgradedListener;
      if (listener != null) {
         listener.onTierUpgraded(chunkGrid, pos, this.tierLevel);
      }
   }

   public static void refreshGrantedAugmentTags(@Nonnull ChunkGrid chunkGrid, @Nonnull Vector3i pos, @Nonnull BenchBlock bench) {
      BenchBlock.GrantedAugmentTagsRefresher refresher = grantedAugmentTagsRefresher;
      if (refresher != null) {
         refresher.refresh(chunkGrid, pos, bench);
      }
   }

   @Nonnull
   @Override
   public BenchBlock clone() {
      BenchBlock copy = new BenchBlock();
      copy.tierLevel = this.tierLevel;
      // The array is cloned so the copy and the original do not share tag storage. The strings
      // themselves are immutable.
      copy.grantedAugmentTags = this.grantedAugmentTags.clone();
      copy.augmentRadius = this.augmentRadius;
      return copy;
   }

   @FunctionalInterface
   public interface GrantedAugmentTagsRefresher {
      /**
       * Receives the bench's world position and the component itself, and recomputes the tags for
       * that bench.
       */
      void refresh(@Nonnull ChunkGrid chunkGrid, @Nonnull Vector3i benchPos, @Nonnull BenchBlock bench);
   }

   @FunctionalInterface
   public interface TierUpgradedListener {
      /**
       * Receives the tier after the increment.
       */
      void onTierUpgraded(@Nonnull ChunkGrid chunkGrid, @Nonnull Vector3i benchPos, int newTierLevel);
   }
}
