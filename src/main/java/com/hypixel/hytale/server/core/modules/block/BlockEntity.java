/*
 * Places, removes, detaches and lazily creates the entity tied to one block position inside a
 * chunk section. When setBlockEntity installs a new holder, it first sends a BlockReplaceEvent to
 * the old entity and to any entity at each filler cell of the block's rotated hitbox, including
 * cells in neighbouring sections found through the parent ChunkGrid. Only then does it store the
 * holder. Non-ticking sections keep block entities as holders stored in the section, while other
 * sections get a live entity added through the accessor. All methods use the same per-index
 * reference and holder slots of BlockComponentSection.
 */
package com.hypixel.hytale.server.core.modules.block;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blockhitbox.BlockBoundingBoxes;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.util.FillerBlockUtil;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class BlockEntity {
   public BlockEntity() {
   }

   /**
    * A null holder clears the position: a live reference is removed through the accessor,
    * otherwise any stored holder is dropped from the section.
    */
   public static void setBlockEntity(
      @Nonnull ComponentAccessor<ChunkStore> commandBuffer,
      @Nonnull Ref<ChunkStore> sectionReference,
      @Nonnull BlockComponentSection chunk,
      int x,
      int y,
      int z,
      @Nonnull BlockType blockType,
      int rotationIndex,
      @Nullable Holder<ChunkStore> holder
   ) {
      // The same section-local index is used for every reference and holder lookup at this
      // position.
      int blockIndex = ChunkUtil.indexBlock(x, y, z);
      if (holder == null) {
         Ref<ChunkStore> reference = chunk.getBlockReference(blockIndex);
         if (reference != null) {
            commandBuffer.removeEntity(reference, ChunkStore.REGISTRY.newHolder(), RemoveReason.REMOVE);
         } else {
            chunk.removeBlockHolder(blockIndex);
         }
      } else {
         // The grid may be null, in which case filler cells lying in other sections are skipped.
         ChunkGrid chunkGridComponent = ChunkGrid.getParentChunkGrid(commandBuffer, sectionReference);
         // The archetype check chooses the storage: non-ticking sections keep the entity as a
         // holder in the section instead of spawning it.
         if (commandBuffer.getArchetype(sectionReference).contains(ChunkStore.REGISTRY.getNonTickingComponentType())) {
            // The old holder is taken out first but kept in a local, so it can still receive the
            // event at offset zero.
            Holder<ChunkStore> oldBlockHolder = chunk.removeBlockHolder(blockIndex);
            // One event object is reused for every notified cell, and next() moves it to the
            // current cell before each invoke.
            BlockReplaceEvent event = new BlockReplaceEvent(sectionReference, x, y, z, holder, x, y, z);
            BlockBoundingBoxes hitbox = BlockBoundingBoxes.getAssetMap().getAsset(blockType.getHitboxTypeIndex());
            BlockBoundingBoxes.RotatedVariantBoxes rotatedHitbox = hitbox.get(rotationIndex);
            FillerBlockUtil.forEachFillerBlock(
               rotatedHitbox,
               (dx, dy, dz) -> {
                  // Offset zero is the block's own cell, where only the previous occupant is
                  // notified.
                  if (dx == 0 && dy == 0 && dz == 0) {
                     if (oldBlockHolder != null) {
                        event.next(x + dx, y + dy, z + dz);
                        commandBuffer.invoke(oldBlockHolder, event);
                     }
                  } else {
                     int posX = x + dx;
                     int posY = y + dy;
                     int posZ = z + dz;
                     int filler = ChunkUtil.indexBlock(posX, posY, posZ);
                     // Cells in the same section are read straight from this section. In this
                     // branch only stored holders are checked there.
                     if (ChunkUtil.isSameChunkSection(x, y, z, posX, posY, posZ)) {
                        Holder<ChunkStore> blockEntity = chunk.getBlockHolder(filler);
                        if (blockEntity != null) {
                           event.next(posX, posY, posZ);
                           commandBuffer.invoke(blockEntity, event);
                        }
                     } else {
                        Ref<ChunkStore> otherChunkRef = chunkGridComponent == null ? null : chunkGridComponent.getChunkSectionReferenceAtBlock(posX, posY, posZ);
                        if (otherChunkRef != null) {
                           BlockComponentSection otherWorldChunk = commandBuffer.getComponent(otherChunkRef, BlockComponentSection.getComponentType());
                           if (otherWorldChunk != null) {
                              Ref<ChunkStore> blockRef = otherWorldChunk.getBlockReference(filler);
                              if (blockRef != null) {
                                 event.next(posX, posY, posZ);
                                 commandBuffer.invoke(blockRef, event);
                              }

                              // A neighbouring section may use either storage, so both a live
                              // reference and a stored holder at the filler index are notified.
                              Holder<ChunkStore> otherBlockHolder = otherWorldChunk.getBlockHolder(filler);
                              if (otherBlockHolder != null) {
                                 event.next(posX, posY, posZ);
                                 commandBuffer.invoke(otherBlockHolder, event);
                              }
                           }
                        }
                     }
                  }
               }
            );
            // BlockStateInfo records the index and section so the entity can locate its block. It
            // is attached before the holder is stored.
            holder.putComponent(BlockModule.BlockStateInfo.getComponentType(), new BlockModule.BlockStateInfo(blockIndex, sectionReference));
            chunk.addBlockHolder(blockIndex, holder);
         } else {
            // The old reference is captured before the notifications so it receives the event at
            // offset zero. It is removed only afterwards.
            Ref<ChunkStore> oldBlockReference = chunk.getBlockReference(blockIndex);
            BlockReplaceEvent event = new BlockReplaceEvent(sectionReference, x, y, z, holder, x, y, z);
            BlockBoundingBoxes hitbox = BlockBoundingBoxes.getAssetMap().getAsset(blockType.getHitboxTypeIndex());
            BlockBoundingBoxes.RotatedVariantBoxes rotatedHitbox = hitbox.get(rotationIndex);
            FillerBlockUtil.forEachFillerBlock(
               rotatedHitbox,
               (dx, dy, dz) -> {
                  if (dx == 0 && dy == 0 && dz == 0) {
                     if (oldBlockReference != null) {
                        event.next(x + dx, y + dy, z + dz);
                        commandBuffer.invoke(oldBlockReference, event);
                     }
                  } else {
                     int posX = x + dx;
                     int posY = y + dy;
                     int posZ = z + dz;
                     int filler = ChunkUtil.indexBlock(posX, posY, posZ);
                     // In this branch, same-section filler cells are checked only for live
                     // references, not stored holders.
                     if (ChunkUtil.isSameChunkSection(x, y, z, posX, posY, posZ)) {
                        Ref<ChunkStore> blockEntityReference = chunk.getBlockReference(filler);
                        if (blockEntityReference != null) {
                           event.next(x + dx, y + dy, z + dz);
                           commandBuffer.invoke(blockEntityReference, event);
                        }
                     } else {
                        Ref<ChunkStore> otherChunkRef = chunkGridComponent == null ? null : chunkGridComponent.getChunkSectionReferenceAtBlock(posX, posY, posZ);
                        if (otherChunkRef == null) {
                           // Returning here ends only this cell's callback; the remaining filler
                           // cells are still visited.
                           return;
                        }

                        BlockComponentSection otherWorldChunk = commandBuffer.getComponent(otherChunkRef, BlockComponentSection.getComponentType());
                        if (otherWorldChunk == null) {
                           return;
                        }

                        Ref<ChunkStore> blockRef = otherWorldChunk.getBlockReference(filler);
                        if (blockRef != null) {
                           event.next(posX, posY, posZ);
                           commandBuffer.invoke(blockRef, event);
                        }

                        Holder<ChunkStore> otherBlockHolder = otherWorldChunk.getBlockHolder(filler);
                        if (otherBlockHolder != null) {
                           event.next(posX, posY, posZ);
                           commandBuffer.invoke(otherBlockHolder, event);
                        }
                     }
                  }
               }
            );
            // The old entity is removed only after every event has been sent.
            if (oldBlockReference != null) {
               commandBuffer.removeEntity(oldBlockReference, ChunkStore.REGISTRY.newHolder(), RemoveReason.REMOVE);
            } else {
               chunk.removeBlockHolder(blockIndex);
            }

            holder.putComponent(BlockModule.BlockStateInfo.getComponentType(), new BlockModule.BlockStateInfo(blockIndex, sectionReference));
            // The new entity is spawned under the section's parent. Unlike the non-ticking branch,
            // it is not stored with addBlockHolder.
            commandBuffer.addEntity(holder, AddReason.SPAWN, commandBuffer.getParent(sectionReference));
         }
      }
   }

   /**
    * Detaches the entity at a position and returns it as a holder. A valid live reference is
    * unregistered from the section, and the entity is removed with UNLOAD into a fresh holder that
    * is returned. Otherwise the section's stored holder is removed and returned, or null if there
    * is none.
    */
   @Nullable
   public static Holder<ChunkStore> takeBlockEntity(
      @Nonnull ComponentAccessor<ChunkStore> commandBuffer, @Nonnull BlockComponentSection worldChunkComponent, int x, int y, int z
   ) {
      int blockIndex = ChunkUtil.indexBlock(x, y, z);
      Ref<ChunkStore> blockReference = worldChunkComponent.getBlockReference(blockIndex);
      if (blockReference != null && blockReference.isValid()) {
         worldChunkComponent.removeBlockReference(blockIndex, blockReference);
         Holder<ChunkStore> holder = ChunkStore.REGISTRY.newHolder();
         commandBuffer.removeEntity(blockReference, holder, RemoveReason.UNLOAD);
         return holder;
      } else {
         return worldChunkComponent.removeBlockHolder(blockIndex);
      }
   }

   /**
    * Returns the live entity for a block, spawning one from the block type's template when needed.
    * It returns null for filler cells, for cells that hold an unspawned holder, and for block
    * types without a template.
    */
   @Nullable
   public static Ref<ChunkStore> ensureBlockEntity(
      @Nonnull ComponentAccessor<ChunkStore> commandBuffer,
      @Nonnull Ref<ChunkStore> sectionRef,
      @Nonnull BlockComponentSection worldChunkComponent,
      int x,
      int y,
      int z,
      @Nonnull BlockType blockType,
      int filler
   ) {
      // Filler blocks of a multi-block never own a block entity
      if (filler != 0) {
         return null;
      } else {
         int blockIndex = ChunkUtil.indexBlock(x, y, z);
         Ref<ChunkStore> blockReference = worldChunkComponent.getBlockReference(blockIndex);
         if (blockReference != null && blockReference.isValid()) {
            return blockReference;
         } else {
            Holder<ChunkStore> existingHolder = worldChunkComponent.getBlockHolder(blockIndex);
            // A stored holder means the cell already has an entity in holder form, so nothing is
            // spawned and null is returned.
            if (existingHolder != null) {
               return null;
            } else {
               Holder<ChunkStore> expectedHolder = blockType.getBlockEntity();
               if (expectedHolder == null) {
                  return null;
               } else {
                  // Cloning keeps the block type's shared template untouched when BlockStateInfo
                  // is added.
                  Holder<ChunkStore> holder = expectedHolder.clone();
                  holder.putComponent(BlockModule.BlockStateInfo.getComponentType(), new BlockModule.BlockStateInfo(blockIndex, sectionRef));
                  return commandBuffer.addEntity(holder, AddReason.SPAWN, commandBuffer.getParent(sectionRef));
               }
            }
         }
      }
   }

   /**
    * Answers from the block type's template archetype alone, without any spawned entity; it
    * returns false when the type has no template.
    */
   public static boolean declaresComponent(@Nonnull BlockType blockType, @Nonnull ComponentType<ChunkStore, ?> componentType) {
      Holder<ChunkStore> holder = blockType.getBlockEntity();
      return holder != null && holder.getArchetype().contains(componentType);
   }
}
