/*
 * Queues changes to a Store as lambdas, while reads go directly to the store. Each mutator
 * captures its arguments and checks again at apply time that the ref is still valid, so a change
 * to an entity removed by an earlier queued change is skipped instead of failing. consume runs the
 * queue in order. fork and append let parallel work record into separate buffers that are merged
 * back in a fixed order before the whole queue is applied. invoke is the exception: it calls the
 * store at once and passes this buffer, so handlers queue their changes here.
 */
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.EcsEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Records changes to a store while its entities are being iterated or its systems called back, and applies them
 * afterwards in the order recorded. Reads go straight to the store. A recorded change to an entity that is gone by
 * the time it is applied is dropped.
 */
public class CommandBuffer<ECS_TYPE> implements ComponentAccessor<ECS_TYPE> {
   @Nonnull
   private final Store<ECS_TYPE> store;
   /**
    * Applied front to back by consume; entries may be added while it runs.
    */
   @Nonnull
   private final List<Consumer<Store<ECS_TYPE>>> commands = new ArrayList<>();

   CommandBuffer(@Nonnull Store<ECS_TYPE> store) {
      this.store = store;
   }

   @Nullable
   @Override
   public <T extends Component<ECS_TYPE>> T getComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> componentType) {
      return this.store.getComponent(ref, componentType);
   }

   @Nonnull
   @Override
   public Archetype<ECS_TYPE> getArchetype(@Nonnull Ref<ECS_TYPE> ref) {
      return this.store.getArchetype(ref);
   }

   @Nullable
   @Override
   public Ref<ECS_TYPE> getParent(@Nonnull Ref<ECS_TYPE> ref) {
      return this.store.getParent(ref);
   }

   @Nonnull
   @Override
   public ECS_TYPE getExternalData() {
      return this.store.getExternalData();
   }

   @Nonnull
   @Override
   public <T extends Resource<ECS_TYPE>> T getResource(@Nonnull ResourceType<ECS_TYPE, T> resourceType) {
      return this.store.getResource(resourceType);
   }

   /**
    * Returns the entity's ref at once; it becomes valid when the buffer is applied (and stays invalid if by then
    * the store is shut down or the parent is gone).
    */
   @Nonnull
   @Override
   public Ref<ECS_TYPE> addEntity(@Nonnull Holder<ECS_TYPE> holder, @Nonnull AddReason reason) {
      return this.addEntity(holder, reason, null);
   }

   @Nonnull
   @Override
   public Ref<ECS_TYPE> addEntity(@Nonnull Holder<ECS_TYPE> holder, @Nonnull AddReason reason, @Nullable Ref<ECS_TYPE> parent) {
      // The Ref exists before its entity does, so the caller can already queue changes or children
      // that use it. Later commands in this buffer run after this one, so they find the entity in
      // place if the add happened.
      Ref<ECS_TYPE> ref = new Ref<>(this.store);
      this.commands.add(store -> {
         // Checked at apply time. If the store has shut down or the parent was removed in the
         // meantime, the entity is never added and its Ref stays invalid.
         if (!store.isShutdown() && (parent == null || parent.isValid())) {
            store.addEntity(ref, holder, reason, parent);
         }
      });
      return ref;
   }

   /**
    * The holder is filled when the buffer is applied.
    */
   @Nonnull
   @Override
   public Holder<ECS_TYPE> removeEntity(@Nonnull Ref<ECS_TYPE> ref, @Nonnull Holder<ECS_TYPE> holder, @Nonnull RemoveReason reason) {
      // The holder is returned still empty, so read it only after consume. If the entity is
      // already gone by then, it stays empty.
      this.commands.add(store -> {
         if (ref.isValid()) {
            store.removeEntity(ref, holder, reason);
         }
      });
      return holder;
   }

   @Override
   public <T extends Component<ECS_TYPE>> void addComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> componentType, @Nonnull T component) {
      this.commands.add(store -> {
         // addComponent throws on a duplicate, so two queued adds of the same type for one entity
         // fail on the second when applied.
         if (ref.isValid()) {
            store.addComponent(ref, componentType, component);
         }
      });
   }

   @Override
   public <T extends Component<ECS_TYPE>> void putComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> componentType, @Nonnull T component) {
      this.commands.add(store -> {
         if (ref.isValid()) {
            store.putComponent(ref, componentType, component);
         }
      });
   }

   @Override
   public <T extends Component<ECS_TYPE>> void ensureComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> componentType) {
      this.commands.add(store -> {
         if (ref.isValid()) {
            store.ensureComponent(ref, componentType);
         }
      });
   }

   /**
    * Returns the entity's component, or a fresh one that is added when the buffer is applied (unless the entity has
    * gained one of this type by then).
    */
   @Nonnull
   @Override
   public <T extends Component<ECS_TYPE>> T ensureAndGetComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> componentType) {
      // Reads the live store, so a component that is queued but not yet applied is not seen.
      T component = this.store.getComponent(ref, componentType);
      if (component != null) {
         return component;
      }

      // Example: two calls for the same entity before consume each create their own instance. On
      // apply the first is added, and the second finds the type present and is dropped, so changes
      // made to that second instance are lost.
      T created = componentType.newInstance();
      this.commands.add(store -> {
         if (ref.isValid() && !store.getArchetype(ref).contains(componentType)) {
            store.addComponent(ref, componentType, created);
         }
      });
      return created;
   }

   @Override
   public <T extends Component<ECS_TYPE>> void removeComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> componentType) {
      this.commands.add(store -> {
         if (ref.isValid()) {
            store.removeComponent(ref, componentType);
         }
      });
   }

   @Override
   public <T extends Component<ECS_TYPE>> void tryRemoveComponent(@Nonnull Ref<ECS_TYPE> ref, @Nonnull ComponentType<ECS_TYPE, T> componentType) {
      this.commands.add(store -> {
         if (ref.isValid()) {
            store.tryRemoveComponent(ref, componentType);
         }
      });
   }

   @Override
   public void invoke(@Nonnull Ref<ECS_TYPE> ref, @Nonnull EcsEvent event) {
      // Not deferred: handlers run now and receive this buffer, so whatever they change joins this
      // queue.
      this.store.invoke(ref, event, this);
   }

   @Override
   public void invoke(@Nonnull Holder<ECS_TYPE> holder, @Nonnull EcsEvent event) {
      this.store.invoke(holder, event, this);
   }

   /**
    * Records an arbitrary change, run on the store when the buffer is applied.
    */
   public void run(@Nonnull Consumer<Store<ECS_TYPE>> action) {
      this.commands.add(action);
   }

   /**
    * A new empty buffer on the same store, for one part of a parallel run.
    */
   @Nonnull
   CommandBuffer<ECS_TYPE> fork() {
      // The fork shares the store but not the queue, so a parallel part can record without
      // touching this buffer's list.
      return new CommandBuffer<>(this.store);
   }

   /**
    * Moves the commands of a fork to the end of this buffer.
    */
   void append(@Nonnull CommandBuffer<ECS_TYPE> fork) {
      // Emptying the fork keeps its commands from being applied twice. Appending forks in a fixed
      // order gives a fixed overall order.
      this.commands.addAll(fork.commands);
      fork.commands.clear();
   }

   /**
    * Applies the recorded commands in order, including any recorded while applying, and empties the buffer.
    */
   void consume() {
      // The size is read again on each pass, so commands queued by a running command are applied
      // in the same call, after those already queued.
      for (int i = 0; i < this.commands.size(); i++) {
         this.commands.get(i).accept(this.store);
      }

      this.commands.clear();
   }
}
