/*
 * Turns a block entity reference into what the augment code needs: its world position for the
 * spatial index, the block type at its cell, and a save mark on its section. Each lookup goes
 * through the entity's BlockStateInfo, whose section ref and index locate the block. Each returns
 * null or does nothing when a step is missing. syncBenchAugmentTags ties them together: it
 * searches the spatial index around a bench, grants the bench's tags, and resaves each block that
 * changed.
 */
package com.hypixel.hytale.builtin.augmentblocks;

import com.hypixel.hytale.builtin.crafting.component.BenchBlock;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3i;

/**
 * Helpers for augment block entities: where they are, which block they sit on, and the tags benches grant them.
 */
public final class AugmentBlocksUtils {
   private AugmentBlocksUtils() {
   }

   /**
    * The world position of a block entity, or null when it is no longer bound to a loaded section.
    */
   @Nullable
   public static Vector3i worldPos(@Nonnull Store<ChunkStore> store, @Nonnull Ref<ChunkStore> blockRef) {
      // Checked first, so no component is read from a removed entity.
      if (!blockRef.isValid()) {
         return null;
      }

      BlockModule.BlockStateInfo info = store.getComponent(blockRef, BlockModule.BlockStateInfo.getComponentType());
      // The section ref is checked too, as the section may be gone while the block entity still
      // exists.
      ChunkSection section = info != null && info.getSectionRef().isValid() ? store.getComponent(info.getSectionRef(), ChunkSection.getComponentType()) : null;
      if (section == null) {
         return null;
      }

      // The index is the block's place within its section; ChunkUtil splits it into local x, y and
      // z, and each is combined with the section's coordinate on that axis.
      int index = info.getIndex();
      return new Vector3i(
         ChunkUtil.worldCoordFromLocalCoord(section.getX(), ChunkUtil.xFromIndex(index)),
         ChunkUtil.worldCoordFromLocalCoord(section.getY(), ChunkUtil.yFromIndex(index)),
         ChunkUtil.worldCoordFromLocalCoord(section.getZ(), ChunkUtil.zFromIndex(index))
      );
   }

   /**
    * The block type the block entity currently sits on, or null when its section is gone.
    */
   @Nullable
   public static BlockType currentBlockType(@Nonnull Store<ChunkStore> store, @Nonnull Ref<ChunkStore> blockRef) {
      if (!blockRef.isValid()) {
         return null;
      }

      BlockModule.BlockStateInfo info = store.getComponent(blockRef, BlockModule.BlockStateInfo.getComponentType());
      BlockSection section = info != null && info.getSectionRef().isValid() ? store.getComponent(info.getSectionRef(), BlockSection.getComponentType()) : null;
      // The section stores block ids at the same index, and the asset map turns the id into its
      // BlockType.
      return section != null ? BlockType.getAssetMap().getAsset(section.get(info.getIndex())) : null;
   }

   /**
    * Marks the block entity's section so the block is saved again.
    */
   public static void markNeedsSaving(@Nonnull Store<ChunkStore> store, @Nonnull Ref<ChunkStore> blockRef) {
      BlockModule.BlockStateInfo info = store.getComponent(blockRef, BlockModule.BlockStateInfo.getComponentType());
      BlockComponentSection section = info != null && info.getSectionRef().isValid()
         ? store.getComponent(info.getSectionRef(), BlockComponentSection.getComponentType())
         : null;
      // When the section is gone, nothing is marked.
      if (section != null) {
         section.markBlockNeedsSaving(info.getIndex());
      }
   }

   /**
    * Grants the bench's augment tags to every augment block whose centre lies within the bench's augment radius of the
    * bench's centre (as indexed on the last tick).
    */
   public static void syncBenchAugmentTags(@Nonnull ChunkGrid chunkGrid, @Nonnull Vector3i benchPos, @Nonnull BenchBlock bench) {
      Store<ChunkStore> store = chunkGrid.getStore();
      SpatialResource<Ref<ChunkStore>, ChunkStore> spatial = store.getResource(AugmentBlocksPlugin.get().getSpatialResource());
      List<Ref<ChunkStore>> inRange = new ArrayList<>();
      // Collects every indexed ref whose centre lies within the radius of the bench centre.
      spatial.getSpatialStructure().collect(new Vector3d(benchPos).add(0.5, 0.5, 0.5), bench.getAugmentRadius(), inRange);

      for (Ref<ChunkStore> ref : inRange) {
         // Refs in the index may have been removed since it was built, so each is checked before
         // its component is read.
         AugmentBlock block = ref.isValid() ? store.getComponent(ref, AugmentBlock.getComponentType()) : null;
         // Only blocks that gained a tag are marked, so syncing again with the same bench causes
         // no resave.
         if (block != null && block.grantTags(bench.getGrantedAugmentTags())) {
            markNeedsSaving(store, ref);
         }
      }
   }
}
