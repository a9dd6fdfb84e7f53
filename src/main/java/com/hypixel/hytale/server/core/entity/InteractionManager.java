/*
 * Runs an entity's interaction chains over ticks. startChain checks and starts the root's cooldown
 * and queues a Chain; TickSystem ticks each queued Chain once per entity tick; a Chain advances
 * through its root's interaction ids until one is unfinished, fails or is missing. The cooldown
 * handler is shared by all of the entity's chains and handed to every interaction tick. walkChain
 * is a separate static path that reads a root's interactions for a Collector without ticking them
 * or touching cooldowns.
 */
package com.hypixel.hytale.server.core.entity;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.InteractionCooldown;
import com.hypixel.hytale.protocol.InteractionState;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.interaction.InteractionSimulationHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.CooldownHandler;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.Collector;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.data.CollectorTag;
import com.hypixel.hytale.server.core.modules.projectile.component.ImpactModifiers;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.List;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The component an entity runs its interaction chains with: the player it belongs to, or null with
 * the simulation handler playing the client's part. It keeps the entity's running chains, which
 * its {@link TickSystem} runs, and the cooldowns they start. Also walks a chain's interactions for
 * a {@link Collector} without running them.
 */
public class InteractionManager implements Component<EntityStore> {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   @Nullable
   private final Player player;
   @Nonnull
   private final InteractionSimulationHandler simulationHandler;
   /**
    * One handler per manager, so cooldowns are tracked per entity and keyed by root id.
    */
   @Nonnull
   private final CooldownHandler cooldownHandler = new CooldownHandler();
   /**
    * Chains in start order; TickSystem removes each one once its tick reports that it has ended.
    */
   @Nonnull
   private final List<InteractionManager.Chain> chains = new ObjectArrayList<>();

   public InteractionManager(@Nullable Player player, @Nonnull InteractionSimulationHandler simulationHandler) {
      this.player = player;
      this.simulationHandler = simulationHandler;
   }

   /**
    * Starts the root's chain on this manager's entity, to run from the manager's next tick, and the root's
    * cooldown. The owning entity is the one the chain runs on behalf of, null for the entity
    * itself; the cast modifiers, if any, are those its interactions resolve (see
    * {@link ImpactModifiers#resolve}). Returns false, starting nothing, while that cooldown runs.
    */
   public boolean startChain(
      @Nonnull InteractionType type,
      @Nonnull RootInteraction root,
      @Nullable Ref<EntityStore> owningEntity,
      @Nullable Ref<EntityStore> targetEntity,
      @Nullable BlockPosition targetBlock,
      @Nullable ImpactModifiers castModifiers
   ) {
      // A second start of a root that has a cooldown fails until the cooldown runs out. A root
      // without one is not put on cooldown by this method, so nothing here stops it from running
      // several chains at once.
      if (this.cooldownHandler.isOnCooldown(root.getId())) {
         return false;
      }

      InteractionCooldown cooldown = root.getCooldown();
      if (cooldown != null) {
         // The cooldown starts when the chain is queued, not when it first ticks or when it ends.
         this.cooldownHandler.resetCooldown(root.getId(), cooldown.cooldown);
      }

      // Appended, so it runs after the chains already queued in the same tick.
      this.chains.add(new InteractionManager.Chain(type, root, owningEntity, targetEntity, targetBlock, castModifiers));
      return true;
   }

   /**
    * Hands the root's interactions in order to the collector. An id with no loaded interaction is
    * entered as null so that the collector's into and outof stay paired.
    */
   public static void walkChain(@Nonnull Collector collector, @Nonnull InteractionType type, @Nonnull InteractionContext context, @Nonnull RootInteraction root) {
      collector.start();
      String[] ids = root.getInteractionIds();

      for (int i = 0; i < ids.length; i++) {
         Interaction interaction = Interaction.getAssetMap().getAsset(ids[i]);
         // The || short-circuits: a missing interaction never reaches collect and always gets
         // into(context, null) and outof. A loaded one is passed to collect with a tag holding the
         // type and its index, and into and outof run only when collect returns false. For
         // example, with ids [a, missing] and collect returning true for a, only the missing one
         // gets into and outof.
         if (interaction == null || !collector.collect(new CollectorTag(type, i), context, interaction)) {
            collector.into(context, interaction);
            collector.outof();
         }
      }

      collector.finished();
   }

   @Nonnull
   @Override
   public InteractionManager clone() {
      // The copy gets the same player and simulation handler but an empty chain list and a new
      // cooldown handler, so running chains and cooldowns are not carried over.
      return new InteractionManager(this.player, this.simulationHandler);
   }

   /**
    * A started chain: where it is in its root's interactions and what it targets.
    */
   private static class Chain {
      @Nonnull
      private final InteractionType type;
      @Nonnull
      private final RootInteraction root;
      @Nullable
      private final Ref<EntityStore> owningEntity;
      @Nullable
      private final Ref<EntityStore> targetEntity;
      @Nullable
      private final BlockPosition targetBlock;
      @Nullable
      private final ImpactModifiers castModifiers;
      /**
       * Position in the root's ids; it survives between ticks, so the next tick resumes at the
       * interaction that was still running.
       */
      private int index;
      /**
       * Makes the ChainStart event fire on the first tick only, not on every resume.
       */
      private boolean started;

      private Chain(
         @Nonnull InteractionType type,
         @Nonnull RootInteraction root,
         @Nullable Ref<EntityStore> owningEntity,
         @Nullable Ref<EntityStore> targetEntity,
         @Nullable BlockPosition targetBlock,
         @Nullable ImpactModifiers castModifiers
      ) {
         this.type = type;
         this.root = root;
         this.owningEntity = owningEntity;
         this.targetEntity = targetEntity;
         this.targetBlock = targetBlock;
         this.castModifiers = castModifiers;
      }

      /**
       * Runs the interactions in order until one is still running. Returns true when the chain has
       * ended: all finished, one failed, or one is no longer loaded. Its first run invokes a
       * {@link ChainStart} on the entity.
       */
      private boolean tick(@Nonnull Ref<EntityStore> ref, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull CooldownHandler cooldownHandler) {
         if (!this.started) {
            this.started = true;
            // Invoked through the command buffer before any interaction runs.
            commandBuffer.invoke(ref, new InteractionManager.ChainStart(this.type));
         }

         // Entities hold no item in hand here, so chains run with none.
         InteractionContext context = new InteractionContext(ref, this.owningEntity != null ? this.owningEntity : ref, commandBuffer, null);
         // The context is new each tick, so its state starts as NotFinished, the owner falls back
         // to the entity itself when none was given, and the targets are set again from what the
         // chain was started with.
         context.setTargetEntity(this.targetEntity);
         context.setTargetBlock(this.targetBlock);
         context.setCastModifiers(this.castModifiers);
         String[] ids = this.root.getInteractionIds();

         while (this.index < ids.length) {
            Interaction interaction = Interaction.getAssetMap().getAsset(ids[this.index]);
            // An id with no loaded interaction ends the chain; the ids after it never run.
            if (interaction == null) {
               return true;
            }

            interaction.tick(this.type, context, cooldownHandler);
            InteractionState state = context.getState().state;
            // Still running: the index stays put, and the same interaction is ticked again next
            // time.
            if (state == InteractionState.NotFinished) {
               return false;
            }

            if (state == InteractionState.Failed) {
               LOGGER.at(Level.FINE).log("Chain %s failed at %s", this.root.getId(), ids[this.index]);
               return true;
            }

            // Reset so the next interaction in this same tick starts from NotFinished; several
            // interactions can finish within one tick. Any state other than NotFinished and Failed
            // counts as finished.
            context.getState().state = InteractionState.NotFinished;
            this.index++;
         }

         // Reached when the index passes the last id, including for a root with no ids, which ends
         // on its first tick after firing ChainStart.
         LOGGER.at(Level.FINE).log("Chain %s finished", this.root.getId());
         return true;
      }
   }

   /**
    * Ticks the running chains of every entity with an interaction manager.
    */
   public static class TickSystem extends EntityTickingSystem<EntityStore> {
      @Nonnull
      @Override
      public Query<EntityStore> getQuery() {
         return InteractionModule.get().getInteractionManagerComponent();
      }

      @Override
      public void tick(
         float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         InteractionManager manager = archetypeChunk.getComponent(index, InteractionModule.get().getInteractionManagerComponent());
         Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);

         // By index, as a chain's start may start further chains on this manager.
         for (int i = 0; i < manager.chains.size(); ) {
            // A chain that ended is removed and i is kept, because the next chain slides into its
            // slot: with [A, B, C] and A ending, B is ticked next at index 0.
            if (manager.chains.get(i).tick(ref, commandBuffer, manager.cooldownHandler)) {
               manager.chains.remove(i);
            } else {
               i++;
            }
         }
      }
   }

   /**
    * Invoked on an entity when one of its chains starts running, with the chain's interaction
    * type.
    */
   public static class ChainStart extends EcsEvent {
      /**
       * Carries the chain's type, so listeners can tell which kind of interaction started.
       */
      @Nonnull
      private final InteractionType type;

      public ChainStart(@Nonnull InteractionType type) {
         this.type = type;
      }

      @Nonnull
      public InteractionType getType() {
         return this.type;
      }
   }
}
