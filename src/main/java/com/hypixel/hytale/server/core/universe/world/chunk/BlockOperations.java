/*
 * Static helpers with two entry points. testPlaceBlock checks the target block and each filler
 * offset of the type's rotated hitbox, reading the given section for offsets inside it and
 * resolving other sections through the chunk store. setBlock writes the block and then updates the
 * dependent state in a fixed order: save flag, heightmap, block entity, map marker. Both take
 * absolute block coordinates and expect the given section to hold (x, y, z).
 */
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blockhitbox.BlockBoundingBoxes;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.block.BlockEntity;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.meta.state.BlockMapMarkersResource;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.util.FillerBlockUtil;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * Block changes in a world's loaded sections: where a block fits, and setting a block together with what hangs on it
 * (the section's save flag, the heightmap, the block entity and a map marker on the block).
 */
public final class BlockOperations {
   private BlockOperations() {
   }

   /**
    * True when every block that the block's hitbox covers at this rotation, from (x, y, z) held by the section, is
    * loaded and empty.
    */
   public static boolean testPlaceBlock(
      @Nonnull Store<ChunkStore> store,
      @Nonnull ChunkStore chunkStore,
      @Nonnull BlockSection section,
      int x,
      int y,
      int z,
      @Nonnull BlockType blockType,
      int rotationIndex
   ) {
      // A one-element array lets the lambda below update the result; once it turns false, every
      // later filler offset is skipped.
      boolean[] free = {section.get(x, y, z) == 0};
      BlockBoundingBoxes hitbox = BlockBoundingBoxes.getAssetMap().getAsset(blockType.getHitboxTypeIndex());
      // With no hitbox asset, only the target block itself is tested.
      if (free[0] && hitbox != null) {
         FillerBlockUtil.forEachFillerBlock(hitbox.get(rotationIndex), (dx, dy, dz) -> {
            int px = x + dx;
            int py = y + dy;
            int pz = z + dz;
            // An offset that leaves the section, e.g. dy = 1 from the section's top layer, is
            // looked up in the neighbouring section. A missing or invalid reference, or a section
            // without BlockSection, counts as occupied, so placement next to unloaded sections
            // fails.
            if (free[0] && !ChunkUtil.isSameChunkSection(x, y, z, px, py, pz)) {
               Ref<ChunkStore> otherRef = chunkStore.getChunkSectionReferenceAtBlock(px, py, pz);
               BlockSection other = otherRef == null || !otherRef.isValid() ? null : store.getComponent(otherRef, BlockSection.getComponentType());
               free[0] = other != null && other.get(px, py, pz) == 0;
            } else if (free[0]) {
               free[0] = section.get(px, py, pz) == 0;
            }
         });
      }

      return free[0];
   }

   /**
    * Sets the block at (x, y, z) in the section: the section is marked for saving, the column's heightmap takes the
    * change, the block's entity becomes a copy of the type's template (fillers get none), and a map marker on a block
    * that is replaced by another is removed. The settings flags are accepted as callers pass them.
    */
   public static void setBlock(
      @Nonnull ChunkStore chunkStore,
      @Nonnull Ref<ChunkStore> sectionRef,
      int x,
      int y,
      int z,
      int blockId,
      @Nonnull BlockType blockType,
      int rotationIndex,
      int filler,
      int settings
   ) {
      Store<ChunkStore> store = chunkStore.getStore();
      BlockSection section = store.getComponent(sectionRef, BlockSection.getComponentType());
      if (section != null) {
         // Read before the write so the marker check below compares the old and new ids.
         int oldBlockId = section.get(x, y, z);
         section.set(x, y, z, blockId, rotationIndex, filler);
         ChunkSection chunkSection = store.getComponent(sectionRef, ChunkSection.getComponentType());
         if (chunkSection != null) {
            chunkSection.markNeedsSaving();
         }

         // The column is found from the block coordinates, so x and z must be world coordinates
         // rather than section-local ones.
         long columnIndex = ChunkUtil.indexChunk(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(z));
         HeightmapColumn heightmap = chunkStore.getChunkComponent(columnIndex, HeightmapColumn.getComponentType());
         if (heightmap != null) {
            WorldChunk column = chunkStore.getChunkComponent(columnIndex, WorldChunk.getComponentType());
            // Called after section.set, so the heightmap reads the section with the new block
            // already in place.
            heightmap.onBlockChanged(chunkStore, column, ChunkUtil.chunkCoordinate(y), section, x, y, z, blockType);
         }

         int index = ChunkUtil.indexBlock(x, y, z);
         // Only the main block gets a template; filler blocks (filler nonzero) pass null.
         Holder<ChunkStore> template = filler == 0 ? blockType.getBlockEntity() : null;
         // The component is created only when there is a template to place; without one, an absent
         // component means there is no entity to update.
         BlockComponentSection components = template != null
            ? store.ensureAndGetComponent(sectionRef, BlockComponentSection.getComponentType())
            : store.getComponent(sectionRef, BlockComponentSection.getComponentType());
         // Runs when there is a template, or when the index already holds a reference or holder,
         // so replacing a block that had an entity with one that has none still reaches
         // setBlockEntity, with null.
         if (components != null && (template != null || components.getBlockReference(index) != null || components.getBlockHolder(index) != null)) {
            BlockEntity.setBlockEntity(store, sectionRef, components, x, y, z, blockType, rotationIndex, copy(template));
         }

         // Only a change of id removes the marker; setting the same id with a new rotation or
         // filler keeps it.
         if (oldBlockId != blockId) {
            store.getResource(BlockMapMarkersResource.getResourceType()).removeMarker(new Vector3i(x, y, z));
         }
      }
   }

   @Nullable
   private static Holder<ChunkStore> copy(@Nullable Holder<ChunkStore> template) {
      // Each placement gets its own clone, so entities never share the type's template holder.
      return template == null ? null : template.clone();
   }
}
