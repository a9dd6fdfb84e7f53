/*
 * Turns a one-shot action into a chain step. tick calls the subclass's firstRun and then marks the
 * step Finished, unless firstRun set another state, so the chain moves to its next step.
 * simulateFirstRun is a separate hook that kinds override for the client's predicted side; tick
 * does not call it.
 */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;

import javax.annotation.Nonnull;

/**
 * An interaction that does its whole work on its first run and is then done.
 */
public abstract class SimpleInstantInteraction extends Interaction {
   public static final BuilderCodec<SimpleInstantInteraction> CODEC = BuilderCodec.abstractBuilder(SimpleInstantInteraction.class).build();

   /**
    * Does the work on the first run and finishes, unless the work failed.
    */
   @Override
   public void tick(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
      // firstRun runs on every call to tick. The state never stays NotFinished after this method,
      // so a runner that re-ticks only unfinished steps reaches firstRun once.
      this.firstRun(type, context, cooldownHandler);
      // A Failed state set by firstRun is kept, so the chain ends. Only the untouched NotFinished
      // becomes Finished.
      if (context.getState().state == InteractionState.NotFinished) {
         context.getState().state = InteractionState.Finished;
      }
   }

   /**
    * The work on the server.
    */
   protected abstract void firstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler);

   /**
    * The server's prediction of what the client does on its first run; nothing unless a kind says.
    */
   protected void simulateFirstRun(@Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull CooldownHandler cooldownHandler) {
   }
}
