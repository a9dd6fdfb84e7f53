/*
 * Carries everything one tick of an interaction chain needs: the acting entity, the owner, the
 * command buffer, the held item, the targets, the cast modifiers and the result state. The four
 * constructor values are fixed for the life of the context. Targets and cast modifiers are set
 * after it is built, as InteractionManager's chains do before each tick, and interactions report
 * back by writing the shared State object.
 */
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.projectile.component.ImpactModifiers;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What an interaction runs with: the entity running it, the entity that owns the chain (the same
 * unless it runs on another's behalf), the command buffer to change the store through, the held
 * item, and the block or entity targeted so far.
 */
public class InteractionContext {
   @Nullable
   private final Ref<EntityStore> entity;
   @Nullable
   private final Ref<EntityStore> owningEntity;
   /**
    * Changes to the store go through this buffer rather than straight to the store; it is null in
    * a withoutEntity context.
    */
   @Nullable
   private final CommandBuffer<EntityStore> commandBuffer;
   @Nullable
   private final ItemStack heldItem;
   /**
    * Unlike the fields above, the targets can change after construction, so they hold what has
    * been targeted up to now.
    */
   @Nullable
   private BlockPosition targetBlock;
   @Nullable
   private Ref<EntityStore> targetEntity;
   /**
    * The modifiers of the cast the chain runs for, when it runs apart from that cast (a spent ability charge).
    */
   @Nullable
   private ImpactModifiers castModifiers;
   /**
    * Gives the interaction variables (variable name to interaction id) that the chain's
    * interactions are resolved with.
    */
   @Nullable
   private Function<InteractionContext, Map<String, String>> interactionVarsGetter;
   /**
    * One State per context, created with it; every interaction run with this context writes into
    * the same object.
    */
   @Nonnull
   private final InteractionContext.State state = new InteractionContext.State();

   public InteractionContext(
      @Nullable Ref<EntityStore> entity,
      @Nullable Ref<EntityStore> owningEntity,
      @Nullable CommandBuffer<EntityStore> commandBuffer,
      @Nullable ItemStack heldItem
   ) {
      this.entity = entity;
      this.owningEntity = owningEntity;
      this.commandBuffer = commandBuffer;
      this.heldItem = heldItem;
   }

   /**
    * A context with no entity, store or item, for walking interaction chains outside the world.
    */
   @Nonnull
   public static InteractionContext withoutEntity() {
      // All four values are null and no target is set, so getEntity and getCommandBuffer both
      // return null here.
      return new InteractionContext(null, null, null, null);
   }

   /**
    * The outcome of the running interaction, which the interaction sets.
    */
   @Nonnull
   public InteractionContext.State getState() {
      // Returned as the live object, not a copy; writing its field is how an interaction reports
      // that it finished or failed.
      return this.state;
   }

   @Nullable
   public Ref<EntityStore> getEntity() {
      return this.entity;
   }

   @Nullable
   public Ref<EntityStore> getOwningEntity() {
      return this.owningEntity;
   }

   @Nullable
   public CommandBuffer<EntityStore> getCommandBuffer() {
      return this.commandBuffer;
   }

   @Nullable
   public ItemStack getHeldItem() {
      return this.heldItem;
   }

   @Nullable
   public BlockPosition getTargetBlock() {
      return this.targetBlock;
   }

   public void setTargetBlock(@Nullable BlockPosition targetBlock) {
      this.targetBlock = targetBlock;
   }

   @Nullable
   public Ref<EntityStore> getTargetEntity() {
      return this.targetEntity;
   }

   public void setTargetEntity(@Nullable Ref<EntityStore> targetEntity) {
      this.targetEntity = targetEntity;
   }

   @Nullable
   public ImpactModifiers getCastModifiers() {
      return this.castModifiers;
   }

   public void setCastModifiers(@Nullable ImpactModifiers castModifiers) {
      this.castModifiers = castModifiers;
   }

   public void setInteractionVarsGetter(@Nullable Function<InteractionContext, Map<String, String>> interactionVarsGetter) {
      this.interactionVarsGetter = interactionVarsGetter;
   }

   /**
    * The state of a running interaction.
    */
   public static class State {
      @Nonnull
      public InteractionState state = InteractionState.NotFinished;
   }
}
