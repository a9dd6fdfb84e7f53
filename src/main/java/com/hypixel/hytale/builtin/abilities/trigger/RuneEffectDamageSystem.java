/*
 * Reacts to each damage event against an entity that has an effect controller. It looks up the
 * impact modifiers on the damage source and applies every on-hit effect asset listed there to the
 * damaged entity. Unknown effect ids are skipped, and the source is passed along with each effect.
 */
package com.hypixel.hytale.builtin.abilities.trigger;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.EntityEventSystem;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.Damage;
import com.hypixel.hytale.server.core.modules.projectile.component.ImpactModifiers;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Applies the support runes' on-hit effects, carried by the damaging projectile or ability entity,
 * to the entity it damages, each for its own duration.
 */
public class RuneEffectDamageSystem extends EntityEventSystem<EntityStore, Damage> {
   public RuneEffectDamageSystem() {
      // Subscribes to Damage events; handle runs once per event per matching victim.
      super(Damage.class);
   }

   @Nonnull
   @Override
   public Query<EntityStore> getQuery() {
      // Victims without an effect controller are never handled, since effects could not be
      // attached to them.
      return EffectControllerComponent.getComponentType();
   }

   @Override
   public void handle(
      int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer, @Nonnull Damage damage
   ) {
      Ref<EntityStore> source = damage.getSource();
      // Cancelled damage and a missing or invalid source apply nothing; the modifiers are read
      // from the source entity, not the victim.
      ImpactModifiers modifiers = !damage.isCancelled() && source != null && source.isValid()
         ? commandBuffer.getComponent(source, ImpactModifiers.getComponentType())
         : null;
      // A source without modifiers, or with no effect list, ends the handling here.
      String[] effectIds = modifiers != null ? modifiers.getOnHitEffectIds() : null;
      if (effectIds == null) {
         return;
      }

      Ref<EntityStore> victim = archetypeChunk.getReferenceTo(index);
      EffectControllerComponent effects = archetypeChunk.getComponent(index, EffectControllerComponent.getComponentType());
      for (String effectId : effectIds) {
         // Ids with no loaded effect asset are ignored rather than failing the rest of the list.
         EntityEffect effect = EntityEffect.getAssetMap().getAsset(effectId);
         if (effect != null) {
            // The source is passed along, so the effect records what applied it.
            effects.addEffect(victim, effect, commandBuffer, source);
         }
      }
   }
}
