/*
 * Listens for Damage events on every entity. When a damage event survived cancellation, it spends
 * the attacker's OnHit charges through AbilityCharges.spend, passing the damaged entity as the
 * target.
 */
package com.hypixel.hytale.builtin.abilities.trigger;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Spends the attacker's OnHit ability charges when its hit lands on an entity, the victim being the
 * target of the roots they run; the attacker loses its charges component once no entry is left.
 */
public class AbilityChargeHitSystem extends EntityEventSystem<EntityStore, Damage> {
   public AbilityChargeHitSystem() {
      super(Damage.class);
   }

   @Nonnull
   @Override
   public Query<EntityStore> getQuery() {
      // Matches every archetype, so any entity that takes damage is handled; the charges are
      // looked up on the attacker instead.
      return archetype -> true;
   }

   @Override
   public void handle(
      int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage
   ) {
      Ref<EntityStore> attacker = damage.getSource();
      // Cancelled damage spends nothing, and damage without a live source has no one whose charges
      // can be spent.
      if (damage.isCancelled() || attacker == null || !attacker.isValid()) {
         return;
      }

      // Read through the command buffer, since the attacker is not the entity this chunk index
      // points at.
      AbilityCharges charges = commandBuffer.getComponent(attacker, AbilityCharges.getComponentType());
      if (charges != null) {
         charges.spend(AbilityChargeTrigger.OnHit, attacker, archetypeChunk.getReferenceTo(index), commandBuffer);
         // Checked after spending, because spend drops the entries that ended.
         if (charges.isEmpty()) {
            commandBuffer.removeComponent(attacker, AbilityCharges.getComponentType());
         }
      }
   }
}
