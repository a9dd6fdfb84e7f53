/*
 * Falling block impact registered under the id Break. apply ignores the landing section, block
 * type, position and rotation. It only queues removal of the falling block entity through the
 * command buffer, so nothing is placed in the world.
 */
package com.hypixel.hytale.builtin.fallingblocks;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.fallingblocks.FallingBlockImpact;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * The falling block breaks where it lands: nothing is placed and the falling block entity is removed.
 */
public class BreakFallingBlockImpact extends FallingBlockImpact {
   /**
    * The key under which FallingBlocksPlugin registers this class in FallingBlockImpact's codec
    * registry.
    */
   public static final String ID = "Break";
   /**
    * The impact has no fields, so the codec only constructs an instance.
    */
   public static final BuilderCodec<BreakFallingBlockImpact> CODEC = BuilderCodec.builder(BreakFallingBlockImpact.class, BreakFallingBlockImpact::new)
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
      breakFallingBlock(world, blockType, position, rotation, store, ref, commandBuffer);
   }

   /**
    * Public and static, so other code can end a falling block the same way without having an
    * impact instance.
    */
   public static void breakFallingBlock(
      @Nonnull World world,
      @Nonnull BlockType blockType,
      @Nonnull Vector3d position,
      @Nonnull RotationTuple rotation,
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref,
      @Nonnull CommandBuffer<EntityStore> commandBuffer
   ) {
      // A ref that is no longer valid is skipped, so a second break of the same entity queues
      // nothing.
      if (ref.isValid()) {
         // Removal goes through the command buffer, so the entity remains until the buffer is
         // applied.
         commandBuffer.removeEntity(ref, EntityStore.REGISTRY.newHolder(), RemoveReason.REMOVE);
      }
   }
}
