/*
 * A component that maps buff effect indexes to charge entries. Trigger systems call spend with
 * their trigger, which walks every entry in one pass: it drops entries whose buff is gone, and
 * runs and counts the matching ones. Callers then remove the component once isEmpty is true. clone
 * copies each entry, its spent count included.
 */
package com.hypixel.hytale.builtin.abilities.trigger;

import com.hypixel.hytale.builtin.abilities.AbilitiesPlugin;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.projectile.component.ImpactModifiers;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The ability charges an entity holds, one entry per granting buff effect (by the effect's index).
 * An entry lives while its buff is active and ends it once its charges are spent; each charge spent
 * runs the entry's root interaction on the entity's interaction manager.
 */
public class AbilityCharges implements Component<EntityStore> {
   @Nonnull
   private final Int2ObjectMap<AbilityCharges.Entry> entries = new Int2ObjectOpenHashMap<>();

   public AbilityCharges(@Nonnull AbilityCharges.Entry entry) {
      this.put(entry);
   }

   /**
    * Empty start, used only by clone.
    */
   private AbilityCharges() {
   }

   @Nonnull
   public static ComponentType<EntityStore, AbilityCharges> getComponentType() {
      return AbilitiesPlugin.get().getAbilityChargesComponentType();
   }

   /**
    * Adds the entry, replacing one granted by the same buff.
    */
   public void put(@Nonnull AbilityCharges.Entry entry) {
      // The new entry keeps its own spent count, which is zero when it comes from the public
      // constructor.
      this.entries.put(entry.effectIndex, entry);
   }

   /**
    * Spends a charge of every entry the trigger fires whose buff is still active on the entity.
    * Each spent charge starts the entry's root on the entity's manager, against the target if any,
    * with the cast's modifiers.
    * Entries whose buff has ended are dropped; an entry whose last charge is spent ends its buff and
    * is dropped too.
    */
   public void spend(
      @Nonnull AbilityChargeTrigger trigger,
      @Nonnull Ref<EntityStore> ref,
      @Nullable Ref<EntityStore> target,
      @Nonnull ComponentAccessor<EntityStore> accessor
   ) {
      EffectControllerComponent effects = accessor.getComponent(ref, EffectControllerComponent.getComponentType());
      InteractionManager manager = accessor.getComponent(ref, InteractionModule.get().getInteractionManagerComponent());
      // removeIf drops entries during the walk; returning true removes the entry.
      this.entries.values().removeIf(entry -> {
         // With no effect controller, every entry counts as ended and is dropped, whatever its
         // trigger; entries for other triggers are kept only while their buff is active.
         if (effects == null || !effects.getActiveEffects().containsKey(entry.effectIndex)) {
            return true;
         } else if (entry.trigger != trigger) {
            return false;
         }

         RootInteraction root = RootInteraction.getAssetMap().getAsset(entry.interactionId);
         // A missing manager or root skips the chain, but the charge below is still counted.
         if (manager != null && root != null) {
            // Starts with the target the caller passed, which is null for a melee activation, and
            // with the entry's cast modifiers.
            manager.startChain(InteractionType.Ability1, root, null, target, null, entry.castModifiers);
         }

         // A maxCharges of zero or less never runs out. With 2 charges, the first spend leaves
         // spent at 1 and keeps the entry; the second makes spent 2, ends the buff and drops the
         // entry. effects is non-null here, because the first check returned otherwise.
         if (entry.maxCharges > 0 && ++entry.spent >= entry.maxCharges) {
            effects.removeEffect(ref, entry.effectIndex, accessor);
            return true;
         }

         return false;
      });
   }

   public boolean isEmpty() {
      return this.entries.isEmpty();
   }

   @Nonnull
   @Override
   public AbilityCharges clone() {
      // Entries are copied with their spent counts, so the copy and the original count charges
      // separately; the cast modifiers object is shared between them.
      AbilityCharges copy = new AbilityCharges();
      for (AbilityCharges.Entry entry : this.entries.values()) {
         copy.put(new AbilityCharges.Entry(entry));
      }

      return copy;
   }

   /**
    * One grant: its buff, its trigger, how many charges (0 for unlimited) and how many are spent,
    * the root interaction each activation runs, and the cast's modifiers it runs with.
    */
   public static final class Entry {
      private final int effectIndex;
      @Nonnull
      private final AbilityChargeTrigger trigger;
      private final int maxCharges;
      @Nonnull
      private final String interactionId;
      @Nullable
      private final ImpactModifiers castModifiers;
      @Nullable
      private final String sourceAbilityItemId;
      /**
       * Charges already spent; only spend raises it.
       */
      private int spent;

      public Entry(
         int effectIndex,
         @Nonnull AbilityChargeTrigger trigger,
         int maxCharges,
         @Nonnull String interactionId,
         @Nullable ImpactModifiers castModifiers,
         @Nullable String sourceAbilityItemId
      ) {
         this.effectIndex = effectIndex;
         this.trigger = trigger;
         this.maxCharges = maxCharges;
         this.interactionId = interactionId;
         this.castModifiers = castModifiers;
         this.sourceAbilityItemId = sourceAbilityItemId;
      }

      /**
       * Copy used by clone; it carries spent over as well.
       */
      private Entry(@Nonnull AbilityCharges.Entry other) {
         this(other.effectIndex, other.trigger, other.maxCharges, other.interactionId, other.castModifiers, other.sourceAbilityItemId);
         this.spent = other.spent;
      }
   }
}
