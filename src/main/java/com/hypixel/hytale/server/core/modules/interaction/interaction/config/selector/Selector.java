/*
 * A running selection. tick advances it through its run, and the select methods report what it
 * covers: entities through a BiConsumer with an optional filter, and blocks through BlockConsumer.
 */
package com.hypixel.hytale.server.core.modules.interaction.interaction.config.selector;

import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.BiConsumer;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector4d;

/**
 * One run of a {@link SelectorType}: ticked with the time passed and the run's length, it selects
 * the entities and blocks in its area for the entity running it.
 */
public interface Selector {
   /**
    * time is how far the run has gone and runTime is its full length, so time divided by runTime
    * is the share done; 0.5 of a 1.0-second run is halfway.
    */
   void tick(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref, float time, float runTime);

   /**
    * Hands each selected entity to the consumer with the hit position (w = 1 when it is set); the
    * filter, when given, must accept the entity first.
    */
   void selectTargetEntities(
      @Nonnull CommandBuffer<EntityStore> commandBuffer,
      @Nonnull Ref<EntityStore> ref,
      @Nonnull BiConsumer<Ref<EntityStore>, Vector4d> consumer,
      @Nullable Predicate<Ref<EntityStore>> filter
   );

   /**
    * Blocks are reported one at a time together with their id, so a caller can act on each cell on
    * its own.
    */
   void selectTargetBlocks(@Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Ref<EntityStore> ref, @Nonnull Selector.BlockConsumer consumer);

   /**
    * Receives a selected block: its position and its block id.
    */
   @FunctionalInterface
   interface BlockConsumer {
      /**
       * Coordinates are block cells; blockId is the id the world holds for that cell.
       */
      void accept(int x, int y, int z, int blockId);
   }
}
