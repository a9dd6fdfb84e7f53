/*
 * Keeps the live list of riders on a ridden entity; TrackedMounted appends and removes refs
 * through getPassengers.
 */
package com.hypixel.hytale.builtin.mounts;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * On an entity that is ridden: the entities riding it, kept by {@link MountSystems.TrackedMounted}.
 */
public class MountedByComponent implements Component<EntityStore> {
   @Nonnull
   private final List<Ref<EntityStore>> passengers = new ArrayList<>();

   @Nonnull
   public static ComponentType<EntityStore, MountedByComponent> getComponentType() {
      return MountPlugin.getInstance().getMountedByComponentType();
   }

   @Nonnull
   public List<Ref<EntityStore>> getPassengers() {
      // Returns the live list, not a copy, so changes made through it change the component.
      return this.passengers;
   }

   @Nonnull
   @Override
   public MountedByComponent clone() {
      MountedByComponent copy = new MountedByComponent();
      // Copies the list but shares the Ref objects with the original.
      copy.passengers.addAll(this.passengers);
      return copy;
   }
}
