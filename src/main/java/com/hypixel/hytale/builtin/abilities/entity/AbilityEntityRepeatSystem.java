/*
 * Each tick, for every entity that has both a repeat component and an interaction manager, adds
 * the frame time to every root's counter and starts that root's chain once the counter reaches its
 * interval.
 */
package com.hypixel.hytale.builtin.abilities.entity;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Re-runs an ability entity's repeat chains at their intervals on the entity's interaction
 * manager, each for its caster: the caster owns the chain and is its target, the one entity the
 * repeat knows. A caster that is gone runs nothing.
 */
public class AbilityEntityRepeatSystem extends EntityTickingSystem<EntityStore> {
   @Nonnull
   @Override
   public Query<EntityStore> getQuery() {
      // Both components are required, so the tick below reads them without null checks.
      return Query.and(AbilityEntityRepeat.getComponentType(), InteractionModule.get().getInteractionManagerComponent());
   }

   @Override
   public void tick(
      float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
   ) {
      AbilityEntityRepeat repeat = archetypeChunk.getComponent(index, AbilityEntityRepeat.getComponentType());
      InteractionManager manager = archetypeChunk.getComponent(index, InteractionModule.get().getInteractionManagerComponent());
      Ref<EntityStore> caster = repeat.getCasterRef();
      float[] elapsed = repeat.getElapsedS();

      for (int i = 0; i < elapsed.length; i++) {
         // The counter grows even while the root is missing or the caster is gone, so a chain held
         // back that way fires on the first tick it can.
         elapsed[i] += dt;
         RootInteraction root = RootInteraction.getAssetMap().getAsset(repeat.getRootIds()[i]);
         if (elapsed[i] >= repeat.getIntervalsS()[i] && root != null && caster.isValid()) {
            // Resetting to zero drops the overshoot: with a 1.0 s interval and 0.3 s ticks the
            // counter reads 0.3, 0.6, 0.9, 1.2, fires on the fourth tick and restarts at 0, so the
            // 0.2 is lost. An interval of zero or less fires every tick.
            elapsed[i] = 0.0F;
            manager.startChain(InteractionType.Ability1, root, caster, caster, null, null);
         }
      }
   }
}
