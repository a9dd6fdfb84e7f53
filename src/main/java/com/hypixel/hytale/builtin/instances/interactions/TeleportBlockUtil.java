/*
 * Static helpers for teleport block interactions. One clears a block at a world position, either
 * at once or after a delay. The other builds a Transform at the middle of the block's hitbox,
 * shifted by an optional offset and turned by the block's own rotation. Both find the block
 * through the world's ChunkStore by resolving the chunk section reference and reading its
 * BlockSection component. Delayed removal records the block id first and checks it again when the
 * task runs.
 */
package com.hypixel.hytale.builtin.instances.interactions;

import com.hypixel.hytale.builtin.instances.InstancesPlugin;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.Axis;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.asset.type.blockhitbox.BlockBoundingBoxes;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * Holds static methods only; the private constructor stops instances from being created.
 */
final class TeleportBlockUtil {
   private static final int SET_BLOCK_SETTINGS = 256;

   private TeleportBlockUtil() {
   }

   /**
    * Returns quietly without doing anything if the section holding the block is not loaded or its
    * reference is no longer valid.
    */
   static void removeTriggerBlock(@Nonnull World world, int x, int y, int z, double delaySeconds) {
      ChunkStore chunkStore = world.getChunkStore();
      Ref<ChunkStore> sectionRef = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
      if (sectionRef != null && sectionRef.isValid()) {
         // A zero delay clears the block straight away on the calling thread, so no block id is
         // recorded and nothing is scheduled.
         if (delaySeconds == 0.0) {
            setEmpty(chunkStore, sectionRef, x, y, z);
         } else {
            BlockSection blockSection = chunkStore.getStore().getComponent(sectionRef, BlockSection.getComponentType());
            if (blockSection != null) {
               // The id is read now so the delayed task can tell whether the block was replaced in
               // the meantime.
               int blockId = blockSection.get(x, y, z);
               // Only clear the block later if it is still the same block that triggered the removal
               Runnable removeBlock = () -> chunkStore.getChunkSectionReferenceAtBlockAsync(x, y, z, 2).thenAcceptAsync(delayedRef -> {
                     // The section is resolved again because the reference taken earlier may not
                     // be valid once the delay has passed.
                     if (delayedRef != null && delayedRef.isValid()) {
                        BlockSection delayedSection = chunkStore.getStore().getComponent(delayedRef, BlockSection.getComponentType());
                        if (delayedSection != null && delayedSection.get(x, y, z) == blockId) {
                           setEmpty(chunkStore, delayedRef, x, y, z);
                        }
                     }
                  }, world);

               try {
                  // Seconds become nanoseconds so fractional delays keep their precision; for
                  // example 1.5 s becomes 1,500,000,000 ns. If the registry rejects the task, it
                  // is never scheduled and the block stays.
                  InstancesPlugin.get().getTaskRegistry().schedule(removeBlock, (long)(delaySeconds * 1.0E9), TimeUnit.NANOSECONDS, world);
               } catch (RejectedExecutionException e) {
               }
            }
         }
      }
   }

   /**
    * Throws IllegalArgumentException when the section is not loaded, or when its BlockSection, the
    * block type or the hitbox asset cannot be found.
    */
   @Nonnull
   static Transform makeBlockReturnPoint(
      @Nonnull World world, int x, int y, int z, @Nullable Vector3d positionOffset, @Nullable Rotation3f rotation
   ) {
      ChunkStore chunkStore = world.getChunkStore();
      Ref<ChunkStore> sectionRef = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
      if (sectionRef != null && sectionRef.isValid()) {
         BlockSection blockSection = chunkStore.getStore().getComponent(sectionRef, BlockSection.getComponentType());
         if (blockSection == null) {
            throw new IllegalArgumentException("Block section not found");
         } else {
            BlockType blockType = (BlockType)BlockType.getAssetMap().getAsset(blockSection.get(x, y, z));
            if (blockType == null) {
               throw new IllegalArgumentException("Block type not found");
            } else {
               int rotationIndex = blockSection.getRotationIndex(x, y, z);
               RotationTuple rotationTuple = RotationTuple.get(rotationIndex);
               BlockBoundingBoxes hitboxAsset = (BlockBoundingBoxes)BlockBoundingBoxes.getAssetMap().getAsset(blockType.getHitboxTypeIndex());
               if (hitboxAsset == null) {
                  throw new IllegalArgumentException("Hitbox asset not found for block type: " + blockType.getId());
               } else {
                  // The hitbox is taken for the block's own rotation index, so its middle moves
                  // with rotated blocks.
                  Box hitbox = hitboxAsset.get(rotationIndex).getBoundingBox();
                  // The offset is given in the block's local frame and is rotated into world
                  // space. With no offset, the point is just the hitbox middle. For example, a
                  // block at (10, 64, -3) with hitbox middle (0.5, 0.5, 0.5) gives (10.5, 64.5,
                  // -2.5).
                  Vector3d position = positionOffset != null ? rotationTuple.rotatedVector(positionOffset) : new Vector3d();
                  position.x = position.x + (hitbox.middleX() + x);
                  position.y = position.y + (hitbox.middleY() + y);
                  position.z = position.z + (hitbox.middleZ() + z);
                  Rotation3f outputRotation;
                  if (rotation != null) {
                     // Works on a copy so the caller's rotation object is left unchanged; the
                     // block's yaw and pitch are then added to it.
                     outputRotation = new Rotation3f(rotation);
                     outputRotation.addRotationOnAxis(Axis.Y, rotationTuple.yaw().getDegrees());
                     outputRotation.addRotationOnAxis(Axis.X, rotationTuple.pitch().getDegrees());
                  } else {
                     // With no rotation given, the result carries a NaN rotation rather than one
                     // taken from the block.
                     outputRotation = new Rotation3f(Rotation3f.NaN);
                  }

                  return new Transform(position, outputRotation);
               }
            }
         }
      } else {
         throw new IllegalArgumentException("Chunk section not loaded");
      }
   }

   private static void setEmpty(@Nonnull ChunkStore chunkStore, @Nonnull Ref<ChunkStore> sectionRef, int x, int y, int z) {
      BlockOperations.setBlock(chunkStore, sectionRef, x, y, z, 0, BlockType.EMPTY, 0, 0, 256);
   }
}
