/*
 * Defines the entity operations that systems use, so the same code can run against the store
 * directly or against a command buffer that defers changes. Reads take effect at once in both.
 * Whether a change applies now or later depends on the implementation, and a deferred change can
 * be dropped if its entity disappears first.
 */
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.EcsEvent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Reads and changes the entities of a store: the {@link Store} itself applies changes at once, a {@link CommandBuffer}
 * records them to apply later. Reads always see the store as it is now.
 */
public interface ComponentAccessor<ECS_TYPE> {
   @Nullable
   <T extends Component<ECS_TYPE>> T getComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> componentType);

   /**
    * The archetype lists every component type the entity has, so calling contains on it tells
    * whether a component is present.
    */
   @Nonnull
   Archetype<ECS_TYPE> getArchetype(@Nonnull Ref<ECS_TYPE> ref);

   /**
    * The entity's parent, or null for a root entity.
    */
   @Nullable
   Ref<ECS_TYPE> getParent(@Nonnull Ref<ECS_TYPE> ref);

   @Nonnull
   ECS_TYPE getExternalData();

   @Nonnull
   <T extends Resource<ECS_TYPE>> T getResource(@Nonnull ResourceType<ECS_TYPE, T> resourceType);

   /**
    * Same as the three-argument form with no parent, which makes a root entity. The command
    * buffer's version returns a Ref that takes effect only once the buffer is applied.
    */
   @Nullable
   Ref<ECS_TYPE> addEntity(@Nonnull Holder<ECS_TYPE> holder, @Nonnull AddReason reason);

   /**
    * Adds the entity as a child of {@code parent} (a root entity when null); removing the parent removes it too.
    */
   @Nullable
   Ref<ECS_TYPE> addEntity(@Nonnull Holder<ECS_TYPE> holder, @Nonnull AddReason reason, @Nullable Ref<ECS_TYPE> parent);

   /**
    * Removes the entity (and its children) and moves its components into {@code holder}, which is returned.
    */
   @Nonnull
   Holder<ECS_TYPE> removeEntity(@Nonnull Ref<ECS_TYPE> ref, @Nonnull Holder<ECS_TYPE> holder, @Nonnull RemoveReason reason);

   /**
    * Throws if the entity already has a component of this type.
    */
   <T extends Component<ECS_TYPE>> void addComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> componentType, @Nonnull T component);

   /**
    * Adds the component, or replaces the one of the same type.
    */
   <T extends Component<ECS_TYPE>> void putComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> componentType, @Nonnull T component);

   /**
    * Adds a fresh component of this type if the entity has none.
    */
   <T extends Component<ECS_TYPE>> void ensureComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> componentType);

   /**
    * Returns the existing component or a fresh instance. With a command buffer the fresh one is
    * added only when the buffer is applied, so the returned object may never be attached.
    */
   @Nonnull
   <T extends Component<ECS_TYPE>> T ensureAndGetComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> componentType);

   /**
    * Throws if the entity has no component of this type.
    */
   <T extends Component<ECS_TYPE>> void removeComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> componentType);

   <T extends Component<ECS_TYPE>> void tryRemoveComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> componentType);

   /**
    * Hands the event at once to every matching event system.
    */
   void invoke(@Nonnull Ref<ECS_TYPE> ref, @Nonnull EcsEvent event);

   /**
    * Hands the event at once to every event system matching the detached entity; its handlers see it as the only row
    * of an archetype chunk, with no ref.
    */
   void invoke(@Nonnull Holder<ECS_TYPE> holder, @Nonnull EcsEvent event);
}
