/*
 * Keeps each chunk column's WorldChunk count of ticking sections in step with its sections, and
 * removes the column's NonTicking marker when a section starts ticking. A section counts as
 * ticking while it has a ChunkSection and lacks NonTicking. TrackSections changes the count when
 * such sections are added or removed, and TrackTicking changes it when NonTicking is added to or
 * removed from a section. Both find the column through the section's column reference and skip the
 * update when that ref is null or invalid or the column has no WorldChunk. The Types record
 * carries the three component types that both systems share.
 */
package com.hypixel.hytale.server.core.universe.world.storage.component;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.NonTicking;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.HierarchyScope;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class SectionTickingSystems {
   private SectionTickingSystems() {
   }

   /**
    * Adds one to the column's count. NonTicking is removed through the command buffer, and the try
    * variant is used because the column may already lack it.
    */
   private static void sectionStarted(
      @Nonnull Ref<ChunkStore> sectionRef,
      @Nonnull Store<ChunkStore> store,
      @Nonnull CommandBuffer<ChunkStore> commandBuffer,
      @Nonnull SectionTickingSystems.Types types
   ) {
      Ref<ChunkStore> columnRef = columnOf(sectionRef, store, types);
      if (columnRef != null) {
         WorldChunk worldChunk = store.getComponent(columnRef, types.worldChunk);
         if (worldChunk != null) {
            worldChunk.adjustTickingSections(1);
            commandBuffer.tryRemoveComponent(columnRef, types.nonTicking);
         }
      }
   }

   /**
    * Only subtracts one; unlike sectionStarted, it leaves the column's components unchanged.
    */
   private static void sectionStopped(
      @Nonnull Ref<ChunkStore> sectionRef, @Nonnull Store<ChunkStore> store, @Nonnull SectionTickingSystems.Types types
   ) {
      Ref<ChunkStore> columnRef = columnOf(sectionRef, store, types);
      if (columnRef != null) {
         WorldChunk worldChunk = store.getComponent(columnRef, types.worldChunk);
         if (worldChunk != null) {
            worldChunk.adjustTickingSections(-1);
         }
      }
   }

   /**
    * Returns null when the section has no ChunkSection or its column ref is null or invalid. For
    * example, a section whose column ref is already invalid leaves the count untouched.
    */
   @Nullable
   private static Ref<ChunkStore> columnOf(@Nonnull Ref<ChunkStore> sectionRef, @Nonnull Store<ChunkStore> store, @Nonnull SectionTickingSystems.Types types) {
      ChunkSection section = store.getComponent(sectionRef, types.chunkSection);
      if (section == null) {
         return null;
      } else {
         Ref<ChunkStore> columnRef = section.getChunkColumnReference();
         return columnRef != null && columnRef.isValid() ? columnRef : null;
      }
   }

   /**
    * Both systems are built with the same Types, so starting and stopping read the same component
    * types.
    */
   public record Types(
      @Nonnull ComponentType<ChunkStore, WorldChunk> worldChunk,
      @Nonnull ComponentType<ChunkStore, ChunkSection> chunkSection,
      @Nonnull ComponentType<ChunkStore, NonTicking<ChunkStore>> nonTicking
   ) {
   }

   /**
    * Counts a section only if it lacks NonTicking when added, and uncounts it only if it lacks
    * NonTicking when removed.
    */
   public static class TrackSections extends RefSystem<ChunkStore> {
      @Nonnull
      private final SectionTickingSystems.Types types;

      public TrackSections(@Nonnull SectionTickingSystems.Types types) {
         this.types = types;
      }

      @Nonnull
      @Override
      public HierarchyScope getHierarchyScope() {
         return HierarchyScope.ALL;
      }

      @Nonnull
      @Override
      public Query<ChunkStore> getQuery() {
         return this.types.chunkSection;
      }

      @Override
      public void onEntityAdded(
         @Nonnull Ref<ChunkStore> ref, @Nonnull AddReason reason, @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> commandBuffer
      ) {
         // The same NonTicking check is used on add and on remove, which keeps increments and
         // decrements paired. For example, a section added and removed while carrying NonTicking
         // gets neither +1 nor -1.
         if (!store.getArchetype(ref).contains(this.types.nonTicking)) {
            sectionStarted(ref, store, commandBuffer, this.types);
         }
      }

      @Override
      public void onEntityRemove(
         @Nonnull Ref<ChunkStore> ref, @Nonnull RemoveReason reason, @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> commandBuffer
      ) {
         if (!store.getArchetype(ref).contains(this.types.nonTicking)) {
            sectionStopped(ref, store, this.types);
         }
      }
   }

   /**
    * Follows sections whose NonTicking changes while they exist. Replacing one NonTicking with
    * another leaves ticking unchanged, so onComponentSet does nothing.
    */
   public static class TrackTicking extends RefChangeSystem<ChunkStore, NonTicking<ChunkStore>> {
      @Nonnull
      private final SectionTickingSystems.Types types;

      public TrackTicking(@Nonnull SectionTickingSystems.Types types) {
         this.types = types;
      }

      @Nonnull
      @Override
      public HierarchyScope getHierarchyScope() {
         return HierarchyScope.ALL;
      }

      @Nonnull
      @Override
      public Query<ChunkStore> getQuery() {
         return this.types.chunkSection;
      }

      @Nonnull
      @Override
      public ComponentType<ChunkStore, NonTicking<ChunkStore>> componentType() {
         return this.types.nonTicking;
      }

      @Override
      public void onComponentAdded(
         @Nonnull Ref<ChunkStore> ref,
         @Nonnull NonTicking<ChunkStore> component,
         @Nonnull Store<ChunkStore> store,
         @Nonnull CommandBuffer<ChunkStore> commandBuffer
      ) {
         // Adding NonTicking stops a section that was counted, so the column's count goes down by
         // one.
         SectionTickingSystems.sectionStopped(ref, store, this.types);
      }

      @Override
      public void onComponentSet(
         @Nonnull Ref<ChunkStore> ref,
         @Nullable NonTicking<ChunkStore> oldComponent,
         @Nonnull NonTicking<ChunkStore> newComponent,
         @Nonnull Store<ChunkStore> store,
         @Nonnull CommandBuffer<ChunkStore> commandBuffer
      ) {
      }

      @Override
      public void onComponentRemoved(
         @Nonnull Ref<ChunkStore> ref,
         @Nonnull NonTicking<ChunkStore> component,
         @Nonnull Store<ChunkStore> store,
         @Nonnull CommandBuffer<ChunkStore> commandBuffer
      ) {
         // Removing NonTicking makes the section tick again: the count goes up by one and the
         // column's NonTicking is removed.
         SectionTickingSystems.sectionStarted(ref, store, commandBuffer, this.types);
      }
   }
}
