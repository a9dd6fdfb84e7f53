/*
 * Stores, as an entity component, the state a projectile needs to split on impact: the launch to
 * repeat, the fork and chain counts, and the entities already struck. The visited list is
 * defensively duplicated on the way in, on the way out and in clone. As a result, no caller ever
 * holds the stored list, and a split can extend its own visited set without altering the component
 * it came from.
 */
package com.hypixel.hytale.builtin.abilities.trigger;

import com.hypixel.hytale.builtin.abilities.AbilitiesPlugin;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * How an ability projectile splits when it hits: into how many forks, how many further ricochets,
 * from which launch, and the entities the cast already hit.
 */
public class AbilityProjectileSplit implements Component<EntityStore> {
   @Nonnull
   private final AbilityProjectileLaunchData launch;
   /**
    * Number of projectiles to fork into; no range is enforced here, so zero or negative values
    * pass through as given.
    */
   private final int forkInto;
   /**
    * Remaining ricochets; like forkInto it is stored as given, without a check.
    */
   private final int chainHits;
   @Nonnull
   private final ObjectArrayList<Ref<EntityStore>> visited;

   public AbilityProjectileSplit(
      @Nonnull AbilityProjectileLaunchData launch, int forkInto, int chainHits, @Nullable ObjectArrayList<Ref<EntityStore>> visited
   ) {
      this.launch = launch;
      this.forkInto = forkInto;
      this.chainHits = chainHits;
      // A null list is accepted and becomes an empty one, so getVisited never returns null.
      this.visited = visited != null ? new ObjectArrayList<>(visited) : new ObjectArrayList<>();
   }

   @Nonnull
   public static ComponentType<EntityStore, AbilityProjectileSplit> getComponentType() {
      return AbilitiesPlugin.get().getAbilityProjectileSplitComponentType();
   }

   @Nonnull
   public AbilityProjectileLaunchData getLaunch() {
      return this.launch;
   }

   public int getForkInto() {
      return this.forkInto;
   }

   public int getChainHits() {
      return this.chainHits;
   }

   /**
    * The entities already hit; a copy.
    */
   @Nonnull
   public ObjectArrayList<Ref<EntityStore>> getVisited() {
      // Adding to the returned list does not change this component; a new component must be built
      // to record another hit.
      return new ObjectArrayList<>(this.visited);
   }

   @Nonnull
   @Override
   public AbilityProjectileSplit clone() {
      // Passing the own list through the constructor makes the clone's visited list a separate
      // copy, while the launch record itself is shared.
      return new AbilityProjectileSplit(this.launch, this.forkInto, this.chainHits, this.visited);
   }
}
