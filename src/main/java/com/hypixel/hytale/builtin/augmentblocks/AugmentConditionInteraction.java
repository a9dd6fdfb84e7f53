/*
 * Gates an interaction chain on an augment block's level. On its first run it finds the block
 * entity at the targeted position in the acting entity's world and reads its current level. It
 * marks the interaction Failed when the level is out of range or anything is missing. The bounds
 * come from the interaction asset through the codec.
 */
package com.hypixel.hytale.builtin.augmentblocks;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Checks that the targeted block is an augment block whose current level lies within MinLevel..MaxLevel (both
 * inclusive; MaxLevel absent means no upper bound); the interaction fails otherwise.
 */
public class AugmentConditionInteraction extends SimpleInstantInteraction {
   public static final BuilderCodec<AugmentConditionInteraction> CODEC = BuilderCodec.builder(
         AugmentConditionInteraction.class, AugmentConditionInteraction::new, SimpleInstantInteraction.CODEC
      )
      .append(new KeyedCodec<>("MinLevel", Codec.INTEGER), (interaction, level) -> interaction.minLevel = level, interaction -> interaction.minLevel)
      .add()
      .append(new KeyedCodec<>("MaxLevel", Codec.INTEGER), (interaction, level) -> interaction.maxLevel = level, interaction -> interaction.maxLevel)
      .add()
      .build();
   /**
    * Defaults to 0, so without MinLevel a block that was never upgraded passes.
    */
   protected int minLevel;
   /**
    * Integer.MAX_VALUE stands for no upper bound when MaxLevel is absent.
    */
   protected int maxLevel = Integer.MAX_VALUE;

   /**
    * Whether the condition holds for the context's target block.
    */
   private boolean test(@Nonnull InteractionContext context) {
      BlockPosition target = context.getTargetBlock();
      Ref<EntityStore> entity = context.getEntity();
      CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
      // Without a target block, an entity or a command buffer there is nothing to check, and the
      // interaction fails.
      if (target == null || entity == null || commandBuffer == null) {
         return false;
      }

      // The world comes from the command buffer's external data; a position with no block entity
      // yields null.
      Ref<ChunkStore> blockRef = BlockModule.getBlockEntity(commandBuffer.getExternalData().getWorld(), target.x, target.y, target.z);
      AugmentBlock block = blockRef != null ? blockRef.getStore().getComponent(blockRef, AugmentBlock.getComponentType()) : null;
      // With MinLevel 1 and MaxLevel 2, levels 1 and 2 pass while 0 and 3 fail; a block without an
      // AugmentBlock fails too.
      return block != null && block.getCurrentLevel() >= this.minLevel && block.getCurrentLevel() <= this.maxLevel;
   }

   /**
    * A failed check fails the interaction.
    */
   @Override
   protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
      if (!this.test(context)) {
         // A passing check leaves the state as it was.
         context.getState().state = InteractionState.Failed;
      }
   }
}
