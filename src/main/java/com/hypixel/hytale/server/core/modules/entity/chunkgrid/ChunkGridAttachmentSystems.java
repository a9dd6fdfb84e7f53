/*
 * These systems keep a chunk grid's attached-entity reference in step with the ChunkGridAttachment
 * components on entities, and they offer attached grids to viewers. AddRemove and Change call the
 * shared attach and detach helpers when an entity with the component is added or removed, or when
 * its component is added, replaced or removed. A grid records one attached entity at a time.
 * Detaching that entity queues removal of the grid's chunk-store entity on the world.
 * onChunkGridRemoved works the other way: it queues removal of the attachment from the grid's
 * recorded entity. TrackerUpdate runs each tick to offer grids to viewers' chunk trackers.
 */
package com.hypixel.hytale.server.core.modules.entity.chunkgrid;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemGroup;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.modules.entity.player.ChunkTracker;
import com.hypixel.hytale.server.core.modules.entity.tracker.EntityTrackerSystems;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ChunkGridAttachmentSystems {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

   /**
    * The work is deferred through the world's execute, and the task rechecks validity because the
    * entity can be removed before it runs. The component is removed only if it still names this
    * grid reference, so an entity that has since attached to another grid keeps its newer
    * attachment.
    */
   public static void onChunkGridRemoved(@Nonnull ChunkGrid chunkGrid, @Nonnull Ref<ChunkStore> chunkGridReference) {
      Ref<EntityStore> attachedEntity = chunkGrid.getAttachedEntityReference();
      if (attachedEntity != null) {
         chunkGrid.getWorld().execute(() -> {
            if (attachedEntity.isValid()) {
               Store<EntityStore> entityStore = attachedEntity.getStore();
               ChunkGridAttachment attachment = entityStore.getComponent(attachedEntity, ChunkGridAttachment.getComponentType());
               if (attachment != null) {
                  if (attachment.getChunkGridReference().equals(chunkGridReference)) {
                     entityStore.removeComponent(attachedEntity, ChunkGridAttachment.getComponentType());
                  }
               }
            }
         });
      }
   }

   /**
    * This claims the grid for ref. It succeeds when the grid has no recorded entity, when its
    * recorded entity is no longer valid, or when the recorded entity is already ref, so attaching
    * the same entity again changes nothing. Otherwise the existing entity keeps the grid and a
    * warning is logged. A reference that does not resolve to a bounded grid only logs a warning.
    */
   private static void attach(@Nonnull Ref<EntityStore> ref, @Nonnull ChunkGridAttachment attachment) {
      ChunkGrid chunkGrid = attachment.getChunkGrid();
      if (chunkGrid == null) {
         LOGGER.at(Level.WARNING)
            .log("Entity %s is attached to %s, which does not hold a bounded chunk grid", ref, attachment.getChunkGridReference());
      } else {
         Ref<EntityStore> attachedEntity = chunkGrid.getAttachedEntityReference();
         if (attachedEntity == null || !attachedEntity.isValid() || attachedEntity.equals(ref)) {
            chunkGrid.setAttachedEntityReference(ref);
         } else {
            LOGGER.at(Level.WARNING)
               .log("Entity %s cannot attach to chunk grid %s, which is already attached to %s", ref, attachment.getChunkGridReference(), attachedEntity);
         }
      }
   }

   /**
    * This releases the grid only when ref is its recorded entity, so an entity that lost the claim
    * in attach never clears another entity's link. After clearing, the grid's chunk-store entity
    * is removed in a deferred world task. The validity check guards against the reference having
    * become invalid by the time the task runs.
    */
   private static void detach(@Nonnull Ref<EntityStore> ref, @Nonnull ChunkGridAttachment attachment, @Nonnull Store<EntityStore> store) {
      ChunkGrid chunkGrid = attachment.getChunkGrid();
      if (chunkGrid != null) {
         if (ref.equals(chunkGrid.getAttachedEntityReference())) {
            chunkGrid.setAttachedEntityReference(null);
            Ref<ChunkStore> chunkGridReference = attachment.getChunkGridReference();
            store.getExternalData().getWorld().execute(() -> {
               if (chunkGridReference.isValid()) {
                  chunkGridReference.getStore().removeEntity(chunkGridReference, RemoveReason.REMOVE);
               }
            });
         }
      }
   }

   public static class AddRemove extends RefSystem<EntityStore> {
      @Nonnull
      private final ComponentType<EntityStore, ChunkGridAttachment> chunkGridAttachmentComponentType;

      public AddRemove(@Nonnull ComponentType<EntityStore, ChunkGridAttachment> chunkGridAttachmentComponentType) {
         this.chunkGridAttachmentComponentType = chunkGridAttachmentComponentType;
      }

      @Nonnull
      @Override
      public Query<EntityStore> getQuery() {
         return this.chunkGridAttachmentComponentType;
      }

      @Override
      public void onEntityAdded(
         @Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         // The query matches only entities with this component, so the assert states that
         // guarantee rather than handling a missing component.
         ChunkGridAttachment attachment = commandBuffer.getComponent(ref, this.chunkGridAttachmentComponentType);

         assert attachment != null;

         ChunkGridAttachmentSystems.attach(ref, attachment);
      }

      @Override
      public void onEntityRemove(
         @Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         ChunkGridAttachment attachment = commandBuffer.getComponent(ref, this.chunkGridAttachmentComponentType);

         assert attachment != null;

         // Removing an entity that holds a grid therefore also queues removal of that grid.
         ChunkGridAttachmentSystems.detach(ref, attachment, store);
      }
   }

   public static class Change extends RefChangeSystem<EntityStore, ChunkGridAttachment> {
      @Nonnull
      private final ComponentType<EntityStore, ChunkGridAttachment> chunkGridAttachmentComponentType;

      public Change(@Nonnull ComponentType<EntityStore, ChunkGridAttachment> chunkGridAttachmentComponentType) {
         this.chunkGridAttachmentComponentType = chunkGridAttachmentComponentType;
      }

      @Nonnull
      @Override
      public Query<EntityStore> getQuery() {
         return this.chunkGridAttachmentComponentType;
      }

      @Nonnull
      @Override
      public ComponentType<EntityStore, ChunkGridAttachment> componentType() {
         return this.chunkGridAttachmentComponentType;
      }

      @Override
      public void onComponentAdded(
         @Nonnull Ref<EntityStore> ref,
         @Nonnull ChunkGridAttachment component,
         @Nonnull Store<EntityStore> store,
         @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         ChunkGridAttachmentSystems.attach(ref, component);
      }

      @Override
      public void onComponentSet(
         @Nonnull Ref<EntityStore> ref,
         @Nullable ChunkGridAttachment oldComponent,
         @Nonnull ChunkGridAttachment newComponent,
         @Nonnull Store<EntityStore> store,
         @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         // A replacement that names the same grid reference does nothing, so the link stays as it
         // is. A different grid first detaches the old one, which can queue removal of the old
         // grid, and then claims the new one.
         if (oldComponent == null || !oldComponent.getChunkGridReference().equals(newComponent.getChunkGridReference())) {
            if (oldComponent != null) {
               ChunkGridAttachmentSystems.detach(ref, oldComponent, store);
            }

            ChunkGridAttachmentSystems.attach(ref, newComponent);
         }
      }

      @Override
      public void onComponentRemoved(
         @Nonnull Ref<EntityStore> ref,
         @Nonnull ChunkGridAttachment component,
         @Nonnull Store<EntityStore> store,
         @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         // Removing only the component releases and queues removal of the grid, just as removing
         // the whole entity does.
         ChunkGridAttachmentSystems.detach(ref, component, store);
      }
   }

   public static class TrackerUpdate extends EntityTickingSystem<EntityStore> {
      @Nonnull
      private final ComponentType<EntityStore, EntityTrackerSystems.Visible> visibleComponentType;
      @Nonnull
      private final ComponentType<EntityStore, ChunkGridAttachment> chunkGridAttachmentComponentType;
      @Nonnull
      private final ComponentType<EntityStore, ChunkTracker> chunkTrackerComponentType;
      @Nonnull
      private final Query<EntityStore> query;

      public TrackerUpdate(
         @Nonnull ComponentType<EntityStore, EntityTrackerSystems.Visible> visibleComponentType,
         @Nonnull ComponentType<EntityStore, ChunkGridAttachment> chunkGridAttachmentComponentType,
         @Nonnull ComponentType<EntityStore, ChunkTracker> chunkTrackerComponentType
      ) {
         this.visibleComponentType = visibleComponentType;
         this.chunkGridAttachmentComponentType = chunkGridAttachmentComponentType;
         this.chunkTrackerComponentType = chunkTrackerComponentType;
         // Only entities that carry both the visibility and the attachment components are ticked.
         this.query = Query.and(visibleComponentType, chunkGridAttachmentComponentType);
      }

      @Nullable
      @Override
      public SystemGroup<EntityStore> getGroup() {
         return EntityTrackerSystems.QUEUE_UPDATE_GROUP;
      }

      @Nonnull
      @Override
      public Query<EntityStore> getQuery() {
         return this.query;
      }

      @Override
      public boolean isParallel(int archetypeChunkSize, int taskCount) {
         // This always returns false, so matching entities are ticked one after another rather
         // than split across tasks.
         return false;
      }

      @Override
      public void tick(
         float dt,
         int index,
         @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
         @Nonnull Store<EntityStore> store,
         @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         EntityTrackerSystems.Visible visibleComponent = archetypeChunk.getComponent(index, this.visibleComponentType);

         assert visibleComponent != null;

         ChunkGridAttachment attachment = archetypeChunk.getComponent(index, this.chunkGridAttachmentComponentType);

         assert attachment != null;

         // While the attachment's flag is still set, every entity in visibleTo is offered the
         // grid; after that, only those in newlyVisibleTo are. Reading the flag here also clears
         // it. For example, a new attachment seen by three viewers makes three offers on its first
         // tick, and later ticks reach only entries added to newlyVisibleTo.
         Map<Ref<EntityStore>, EntityTrackerSystems.EntityViewer> viewers = attachment.consumeNetworkOutdated()
            ? visibleComponent.visibleTo
            : visibleComponent.newlyVisibleTo;
         if (!viewers.isEmpty()) {
            Ref<EntityStore> ref = archetypeChunk.getReferenceTo(index);

            for (Ref<EntityStore> viewerRef : viewers.keySet()) {
               // Viewers without a chunk tracker are skipped. The offer passes the attached
               // entity's ref, not the grid's chunk-store ref.
               ChunkTracker chunkTracker = commandBuffer.getComponent(viewerRef, this.chunkTrackerComponentType);
               if (chunkTracker != null) {
                  chunkTracker.offerChunkGrid(ref);
               }
            }
         }
      }
   }
}
