/*
 * A chain step that fails the chain when the entity running it is not on the ground, and otherwise
 * lets SimpleInstantInteraction finish it. It reads the entity's position through the command
 * buffer and asks GroundFollowProjectile.findGroundBelow for ground at the block cell of the
 * entity's feet.
 */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.none;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.SimpleInstantInteraction;
import com.hypixel.hytale.server.core.modules.projectile.component.GroundFollowProjectile;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * Lets a chain go on only while the entity running it stands on the ground: a solid block right
 * under the block its feet are in. Otherwise the chain fails.
 */
public class GroundedConditionInteraction extends SimpleInstantInteraction {
   @Nonnull
   public static final BuilderCodec<GroundedConditionInteraction> CODEC = BuilderCodec.builder(
         GroundedConditionInteraction.class, GroundedConditionInteraction::new, SimpleInstantInteraction.CODEC
      )
      .documentation("Continues the chain only while the entity is on the ground.")
      .build();

   @Override
   protected void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
      Ref<EntityStore> ref = context.getEntity();
      CommandBuffer<EntityStore> commandBuffer = context.getCommandBuffer();
      // Any missing piece (no entity, no command buffer or no TransformComponent) leaves feet
      // null. The step then fails rather than passes.
      TransformComponent transform = ref != null && commandBuffer != null ? commandBuffer.getComponent(ref, TransformComponent.getComponentType()) : null;
      Vector3d feet = transform != null ? transform.getPosition() : null;
      // When feet is non-null the buffer was non-null too, so the getExternalData call cannot meet
      // a null buffer. The feet position is turned into block cell coordinates before the search.
      if (feet == null
         || GroundFollowProjectile.findGroundBelow(
               commandBuffer.getExternalData().getWorld(), MathUtil.floor(feet.x), MathUtil.floor(feet.y), MathUtil.floor(feet.z), 0
            )
            == Integer.MIN_VALUE) {
         // findGroundBelow gives Integer.MIN_VALUE when it finds no ground. Any other result
         // leaves the state NotFinished, which the parent tick turns into Finished.
         context.getState().state = InteractionState.Failed;
      }
   }
}
