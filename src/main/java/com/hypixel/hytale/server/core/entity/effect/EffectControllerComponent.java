/*
 * Holds the effects active on one entity and runs their lifetimes. addEffect resolves an effect
 * asset to its index, then either starts a new ActiveEntityEffect or combines the new application
 * with the one already present. removeEffect drops an effect by index, and the nested TickSystem
 * counts down every entity's effects each tick and discards the expired ones. The map is the only
 * state, and all of these paths share it; clone builds a new map with a copy of each effect entry.
 */
package com.hypixel.hytale.server.core.entity.effect;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.OverlapBehavior;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The effects active on an entity, by the effect's asset index; at most one of each.
 */
public class EffectControllerComponent implements Component<EntityStore> {
   /**
    * Keyed by the asset index from EntityEffect's asset map, not by the effect id, so lookups here
    * and in removeEffect must use that same index.
    */
   @Nonnull
   private final Int2ObjectMap<ActiveEntityEffect> activeEffects = new Int2ObjectOpenHashMap<>();

   @Nonnull
   public static ComponentType<EntityStore, EffectControllerComponent> getComponentType() {
      return EntityModule.get().getEffectControllerComponentType();
   }

   @Nonnull
   public Int2ObjectMap<ActiveEntityEffect> getActiveEffects() {
      return this.activeEffects;
   }

   /**
    * Applies the effect for its own duration, the way its asset says to combine with an active
    * one.
    */
   public void addEffect(@Nonnull Ref<EntityStore> ref, @Nonnull EntityEffect effect, @Nonnull ComponentAccessor<EntityStore> accessor) {
      this.addEffect(ref, effect, accessor, null);
   }

   /**
    * Uses the asset's own duration and overlap behaviour and passes the owner through unchanged.
    */
   public void addEffect(
      @Nonnull Ref<EntityStore> ref, @Nonnull EntityEffect effect, @Nonnull ComponentAccessor<EntityStore> accessor, @Nullable Ref<EntityStore> owner
   ) {
      this.addEffect(ref, effect, effect.getDuration(), effect.getOverlapBehavior(), accessor, owner);
   }

   /**
    * Lets the caller choose the duration and overlap behaviour, and applies the effect with no
    * owner.
    */
   public void addEffect(
      @Nonnull Ref<EntityStore> ref,
      @Nonnull EntityEffect effect,
      float duration,
      @Nonnull OverlapBehavior overlapBehavior,
      @Nonnull ComponentAccessor<EntityStore> accessor
   ) {
      this.addEffect(ref, effect, duration, overlapBehavior, accessor, null);
   }

   /**
    * OVERWRITE restarts an active effect with the new duration and owner, EXTEND adds the duration
    * to it, IGNORE leaves it.
    */
   public void addEffect(
      @Nonnull Ref<EntityStore> ref,
      @Nonnull EntityEffect effect,
      float duration,
      @Nonnull OverlapBehavior overlapBehavior,
      @Nonnull ComponentAccessor<EntityStore> accessor,
      @Nullable Ref<EntityStore> owner
   ) {
      // The index is resolved from the id on every call, so two EntityEffect objects with the same
      // id share one slot.
      int index = EntityEffect.getAssetMap().getIndex(effect.getId());
      ActiveEntityEffect active = this.activeEffects.get(index);
      if (active == null) {
         // The infinite flag is fixed here from the asset; later overlaps never change it.
         this.activeEffects.put(index, new ActiveEntityEffect(duration, effect.isInfinite(), owner));
      } else {
         switch (overlapBehavior) {
            case OVERWRITE -> active.refresh(duration, owner);
            // Example: 3 seconds left plus an EXTEND of 5 gives 8 seconds, and the owner stays the
            // one set when the effect started.
            case EXTEND -> active.extend(duration);
            case IGNORE -> {
            }
         }
      }
   }

   public void removeEffect(@Nonnull Ref<EntityStore> ref, int effectIndex, @Nonnull ComponentAccessor<EntityStore> accessor) {
      this.activeEffects.remove(effectIndex);
   }

   @Nonnull
   @Override
   public EffectControllerComponent clone() {
      EffectControllerComponent copy = new EffectControllerComponent();
      // Each effect is copied, so ticking the copy does not count down the original's effects.
      for (Int2ObjectMap.Entry<ActiveEntityEffect> entry : this.activeEffects.int2ObjectEntrySet()) {
         copy.activeEffects.put(entry.getIntKey(), new ActiveEntityEffect(entry.getValue()));
      }

      return copy;
   }

   /**
    * Counts effects down and removes those that ran out.
    */
   public static class TickSystem extends EntityTickingSystem<EntityStore> {
      @Nonnull
      @Override
      public Query<EntityStore> getQuery() {
         return EffectControllerComponent.getComponentType();
      }

      @Override
      public void tick(
         float dt, int index, @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         // removeIf calls tick on every effect, so each one is counted down exactly once per tick,
         // and the ones that run out are removed in the same pass.
         archetypeChunk.getComponent(index, EffectControllerComponent.getComponentType()).activeEffects.values().removeIf(active -> active.tick(dt));
      }
   }
}
