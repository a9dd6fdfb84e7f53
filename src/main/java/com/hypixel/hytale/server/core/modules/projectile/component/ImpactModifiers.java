/*
 * Bundles the values a cast applies when it hits: attribute values by name, on-hit effect ids and
 * an elemental cause id, all fixed at construction. resolve picks which bundle an interaction
 * uses, trying the entity's own component first, then the context's cast modifiers, then the held
 * core ability's attributes. getAttribute then reads single values with a fallback the caller
 * chooses. clone hands back the same object, so one bundle is shared by every holder.
 */
package com.hypixel.hytale.server.core.modules.projectile.component;

import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.item.config.CoreItemAbility;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.modules.projectile.ProjectileModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * What a cast carries to its hits: the ability's resolved attributes, the support runes' on-hit
 * effects and the elemental damage cause. Rides the projectiles and entities an ability spawns.
 */
public class ImpactModifiers implements Component<EntityStore> {
   @Nullable
   private final Map<String, Float> attributes;
   @Nullable
   private final String[] onHitEffectIds;
   @Nullable
   private final String elementalCauseId;

   /**
    * Stores the given map and array as they are; any of the three may be null, and the getters
    * then return null.
    */
   public ImpactModifiers(@Nullable Map<String, Float> attributes, @Nullable String[] onHitEffectIds, @Nullable String elementalCauseId) {
      this.attributes = attributes;
      this.onHitEffectIds = onHitEffectIds;
      this.elementalCauseId = elementalCauseId;
   }

   @Nonnull
   public static ComponentType<EntityStore, ImpactModifiers> getComponentType() {
      return ProjectileModule.get().getImpactModifiersComponentType();
   }

   /**
    * The modifiers an interaction run by the entity resolves against: those the entity carries (a
    * projectile or an ability entity), else those of the cast the context's chain runs for, else
    * the attributes of the core ability held in the context. Null when there are none.
    */
   @Nullable
   public static ImpactModifiers resolve(
      @Nonnull InteractionContext context, @Nullable Ref<EntityStore> ref, @Nonnull ComponentAccessor<EntityStore> accessor
   ) {
      // An invalid ref is skipped rather than read, so a projectile that is gone falls through to
      // the context's sources.
      if (ref != null && ref.isValid()) {
         ImpactModifiers carried = accessor.getComponent(ref, getComponentType());
         if (carried != null) {
            return carried;
         }
      }

      if (context.getCastModifiers() != null) {
         return context.getCastModifiers();
      }

      ItemStack held = context.getHeldItem();
      // Only a held item whose ability is a CoreItemAbility with attributes qualifies. The bundle
      // built here has no on-hit effects and no elemental cause, and a new one is built on each
      // call.
      if (held != null && held.getItem().getAbility() instanceof CoreItemAbility core && core.getAttributes() != null) {
         return new ImpactModifiers(core.getAttributes(), null, null);
      }

      return null;
   }

   /**
    * The attribute's resolved value, or the fallback when the cast resolved none by that name.
    */
   public float getAttribute(@Nonnull String name, float fallback) {
      // Both a null map and a missing name yield the fallback: for attributes {Damage=12},
      // getAttribute("Damage", 5) gives 12 and getAttribute("Radius", 5) gives 5.
      Float value = this.attributes != null ? this.attributes.get(name) : null;
      return value != null ? value : fallback;
   }

   @Nullable
   public Map<String, Float> getAttributes() {
      return this.attributes;
   }

   @Nullable
   public String[] getOnHitEffectIds() {
      return this.onHitEffectIds;
   }

   @Nullable
   public String getElementalCauseId() {
      return this.elementalCauseId;
   }

   @Nonnull
   @Override
   public ImpactModifiers clone() {
      // Returns this instance, so every entity that copies the component shares one bundle with
      // the same map and array.
      return this;
   }
}
