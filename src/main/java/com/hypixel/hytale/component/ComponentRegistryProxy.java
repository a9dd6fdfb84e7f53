/*
 * Forwards each registration to the wrapped ComponentRegistry and, only once that call has
 * returned, appends an undo action for it to the list given at construction, so a registration
 * that throws leaves nothing to undo. Each undo captures the exact type or system instance that
 * was registered and ignores its boolean argument. The list is shared with its owner and appended
 * to without any locking, so calls are expected from one thread at a time.
 */
package com.hypixel.hytale.component;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.spatial.SpatialResource;
import com.hypixel.hytale.component.spatial.SpatialStructure;
import com.hypixel.hytale.component.system.System;
import com.hypixel.hytale.function.consumer.BooleanConsumer;

import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * A plugin's view of a component registry: registers on it and adds the matching unregistration to the plugin's
 * clean-up list, which the plugin runs (newest first) when it stops.
 */
public class ComponentRegistryProxy<ECS_TYPE> {
   @Nonnull
   private final List<BooleanConsumer> registrations;
   @Nonnull
   private final ComponentRegistry<ECS_TYPE> registry;

   /**
    * Keeps the caller's list itself rather than a copy, so undo actions appear in the owner's list
    * as soon as they are added.
    */
   public ComponentRegistryProxy(@Nonnull List<BooleanConsumer> registrations, @Nonnull ComponentRegistry<ECS_TYPE> registry) {
      this.registrations = registrations;
      this.registry = registry;
   }

   @Nonnull
   public <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> registerComponent(@Nonnull Class<? super T> tClass, @Nonnull Supplier<T> supplier) {
      ComponentType<ECS_TYPE, T> type = this.registry.registerComponent(tClass, supplier);
      // The lambda captures the returned type, so running it removes exactly the type this call
      // created.
      this.registrations.add(shutdown -> this.registry.unregisterComponent(type));
      return type;
   }

   @Nonnull
   public <T extends Component<ECS_TYPE>> ComponentType<ECS_TYPE, T> registerComponent(
      @Nonnull Class<? super T> tClass, @Nonnull String id, @Nonnull BuilderCodec<T> codec
   ) {
      ComponentType<ECS_TYPE, T> type = this.registry.registerComponent(tClass, id, codec);
      this.registrations.add(shutdown -> this.registry.unregisterComponent(type));
      return type;
   }

   @Nonnull
   public <T extends Resource<ECS_TYPE>> ResourceType<ECS_TYPE, T> registerResource(@Nonnull Class<? super T> tClass, @Nonnull Supplier<T> supplier) {
      ResourceType<ECS_TYPE, T> type = this.registry.registerResource(tClass, supplier);
      this.registrations.add(shutdown -> this.registry.unregisterResource(type));
      return type;
   }

   @Nonnull
   public <T> ResourceType<ECS_TYPE, SpatialResource<T, ECS_TYPE>> registerSpatialResource(@Nonnull Supplier<SpatialStructure<T>> supplier) {
      ResourceType<ECS_TYPE, SpatialResource<T, ECS_TYPE>> type = this.registry.registerSpatialResource(supplier);
      // A spatial resource is undone through unregisterResource, the same as any other resource
      // type.
      this.registrations.add(shutdown -> this.registry.unregisterResource(type));
      return type;
   }

   @Nonnull
   public <T extends System<ECS_TYPE>> SystemType<ECS_TYPE, T> registerSystemType(@Nonnull Class<? super T> systemClass) {
      SystemType<ECS_TYPE, T> type = this.registry.registerSystemType(systemClass);
      this.registrations.add(shutdown -> this.registry.unregisterSystemType(type));
      return type;
   }

   public void registerSystem(@Nonnull System<ECS_TYPE> system) {
      this.registry.registerSystem(system);
      // registerSystem returns nothing, so the undo captures the system instance itself.
      this.registrations.add(shutdown -> this.registry.unregisterSystem(system));
   }
}
