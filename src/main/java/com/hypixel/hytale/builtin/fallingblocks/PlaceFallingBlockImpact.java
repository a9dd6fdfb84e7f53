/*
 * Places a landed falling block into the world, and breaks it instead when placement is not
 * possible. apply delegates to the static placeFallingBlock, which floors the landing position to
 * block coordinates. It then checks the block section and asks BlockOperations.testPlaceBlock
 * whether the block and its rotation fit there. On success it writes the block by its asset index
 * and rotation index. Otherwise it hands the original, unfloored position to
 * BreakFallingBlockImpact.breakFallingBlock.
 */
package com.hypixel.hytale.builtin.fallingblocks;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.fallingblocks.FallingBlockImpact;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class PlaceFallingBlockImpact extends FallingBlockImpact {
   public static final String ID = "Place";

   /**
    * The codec declares no fields, so this impact has no configuration and every instance behaves
    * the same.
    */
   public static final BuilderCodec<PlaceFallingBlockImpact> CODEC = BuilderCodec.builder(
         PlaceFallingBlockImpact.class, PlaceFallingBlockImpact::new
      )
      .build();

   @Override
   public void apply(
      @Nonnull Ref<ChunkStore> sectionRef,
      @Nonnull World world,
      @Nonnull BlockType blockType,
      @Nonnull Vector3d position,
      @Nonnull RotationTuple rotation,
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref,
      @Nonnull CommandBuffer<EntityStore> commandBuffer
   ) {
      placeFallingBlock(sectionRef, world, blockType, position, rotation, store, ref, commandBuffer);
   }

   public static void placeFallingBlock(
      @Nonnull Ref<ChunkStore> sectionRef,
      @Nonnull World world,
      @Nonnull BlockType blockType,
      @Nonnull Vector3d position,
      @Nonnull RotationTuple rotation,
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref,
      @Nonnull CommandBuffer<EntityStore> commandBuffer
   ) {
      // Floor rather than an int cast, so negative positions land in the right block: x = -0.5
      // gives -1, where a cast would give 0.
      int placeX = MathUtil.floor(position.x);
      int placeY = MathUtil.floor(position.y);
      int placeZ = MathUtil.floor(position.z);
      ChunkStore chunkStore = world.getChunkStore();
      Store<ChunkStore> chunkComponentStore = chunkStore.getStore();
      BlockSection blockSectionComponent = chunkComponentStore.getComponent(sectionRef, BlockSection.getComponentType());
      int rotationIndex = rotation.index();
      // A missing BlockSection on the section ref counts as a failed test and takes the break
      // path.
      if (blockSectionComponent != null
         && BlockOperations.testPlaceBlock(chunkComponentStore, chunkStore, blockSectionComponent, placeX, placeY, placeZ, blockType, rotationIndex)) {
         // The block is identified by the asset map index of its id, and the rotation index is the
         // same one passed to the placement test.
         BlockOperations.setBlock(
            chunkStore,
            sectionRef,
            placeX,
            placeY,
            placeZ,
            BlockType.getAssetMap().getIndex(blockType.getId()),
            blockType,
            rotationIndex,
            0,
            256
         );
      } else {
         // The fallback gets the raw double position and the rotation, not the floored
         // coordinates.
         BreakFallingBlockImpact.breakFallingBlock(world, blockType, position, rotation, store, ref, commandBuffer);
      }
   }
}
