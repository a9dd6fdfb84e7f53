/*
 * Handles ChainStart events on entities that hold AbilityCharges. When the started chain is of
 * Primary type, it spends that entity's OnPrimaryActivation charges, reading the component
 * straight from the chunk, and removes the component if spending emptied it.
 */
package com.hypixel.hytale.builtin.abilities.trigger;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Spends the attacker's OnPrimaryActivation ability charges when a melee attack starts: a Primary
 * chain starting on the attacker. Their roots run with no target; the attacker loses its charges
 * component once no entry is left.
 */
public class AbilityChargeMeleeAttackSystem extends EntityEventSystem<EntityStore, InteractionManager.ChainStart> {
   public AbilityChargeMeleeAttackSystem() {
      super(InteractionManager.ChainStart.class);
   }

   @Nonnull
   @Override
   public Query<EntityStore> getQuery() {
      // The query is the charges component itself, so only entities that hold it get the event,
      // and the lookup below is never null.
      return AbilityCharges.getComponentType();
   }

   @Override
   public void handle(
      int index,
      @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
      @Nonnull Store<EntityStore> store,
      @Nonnull CommandBuffer<EntityStore> commandBuffer,
      @Nonnull InteractionManager.ChainStart event
   ) {
      // Chains of any other type pass without spending.
      if (event.getType() == InteractionType.Primary) {
         Ref<EntityStore> attacker = archetypeChunk.getReferenceTo(index);
         AbilityCharges charges = archetypeChunk.getComponent(index, AbilityCharges.getComponentType());
         // No target is given, so each charge's root starts without one.
         charges.spend(AbilityChargeTrigger.OnPrimaryActivation, attacker, null, commandBuffer);
         // Spending can drop every entry, either by ending its buff or because the buff had
         // already ended; an empty component is then removed.
         if (charges.isEmpty()) {
            commandBuffer.removeComponent(attacker, AbilityCharges.getComponentType());
         }
      }
   }
}
