/*
 * Keeps clients in step with block animation overrides through three chunk-store systems and a
 * shared packet builder. LoadPacket adds one packet for each section that carries the override
 * component when packet data for that section is gathered for a player. RemoveEmptySections strips
 * override components that hold no entries on each tick, including while paused. ReplicateChanges
 * drains the dirty-section queue on each tick and sends a fresh packet for each drained section to
 * the players whose chunk tracker has that chunk loaded. All three systems build their packets
 * through createPacket.
 */
package com.hypixel.hytale.server.core.modules.blockanimation;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.HierarchyScope;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.component.system.tick.RunWhenPausedSystem;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.packets.world.SetBlockAnimationSpeeds;
import com.hypixel.hytale.server.core.modules.entity.player.ChunkTracker;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

final class BlockAnimationSystems {
   private BlockAnimationSystems() {
   }

   /**
    * The query requires the override, chunk-section and block-section components together, so the
    * asserts in fetch hold for every matched entity.
    */
   static final class LoadPacket extends ChunkStore.LoadFuturePacketDataQuerySystem {
      @Nonnull
      private final ComponentType<ChunkStore, BlockAnimationSection> animationSectionType;
      @Nonnull
      private final Query<ChunkStore> query;

      LoadPacket(@Nonnull ComponentType<ChunkStore, BlockAnimationSection> animationSectionType) {
         this.animationSectionType = animationSectionType;
         this.query = Query.and(animationSectionType, ChunkSection.getComponentType(), BlockSection.getComponentType());
      }

      @Nonnull
      public Query<ChunkStore> getQuery() {
         return this.query;
      }

      @Override
      public void fetch(
         int index,
         @Nonnull ArchetypeChunk<ChunkStore> archetypeChunk,
         Store<ChunkStore> store,
         CommandBuffer<ChunkStore> commandBuffer,
         PlayerRef player,
         @Nonnull List<CompletableFuture<ToClientPacket>> results
      ) {
         BlockAnimationSection animationSection = archetypeChunk.getComponent(index, this.animationSectionType);

         assert animationSection != null;

         ChunkSection chunkSection = archetypeChunk.getComponent(index, ChunkSection.getComponentType());

         assert chunkSection != null;

         BlockSection blockSection = archetypeChunk.getComponent(index, BlockSection.getComponentType());

         assert blockSection != null;

         Ref<ChunkStore> parentChunkGridRef = archetypeChunk.getParent();
         // The section's parent is expected to carry the ChunkGrid. Without one, network id 0 is
         // sent.
         ChunkGrid parentChunkGrid = parentChunkGridRef != null ? commandBuffer.getComponent(parentChunkGridRef, ChunkGrid.getComponentType()) : null;
         int chunkGridNetworkId = parentChunkGrid != null ? parentChunkGrid.getNetworkId() : 0;
         // The packet is built right away, so the future is already complete when it is added.
         results.add(
            CompletableFuture.completedFuture(
               BlockAnimationSystems.createPacket(chunkGridNetworkId, chunkSection, animationSection, blockSection)
            )
         );
      }
   }

   static final class RemoveEmptySections extends EntityTickingSystem<ChunkStore> implements RunWhenPausedSystem<ChunkStore> {
      @Nonnull
      private final ComponentType<ChunkStore, BlockAnimationSection> animationSectionType;
      @Nonnull
      private final Query<ChunkStore> query;

      /**
       * Matches only sections that also carry a ChunkSection, which is needed to flag the section
       * for saving.
       */
      RemoveEmptySections(@Nonnull ComponentType<ChunkStore, BlockAnimationSection> animationSectionType) {
         this.animationSectionType = animationSectionType;
         this.query = Query.and(animationSectionType, ChunkSection.getComponentType());
      }

      @Nonnull
      public HierarchyScope getHierarchyScope() {
         return HierarchyScope.ALL;
      }

      public void tick(
         float dt,
         int index,
         @Nonnull ArchetypeChunk<ChunkStore> archetypeChunk,
         @Nonnull Store<ChunkStore> store,
         @Nonnull CommandBuffer<ChunkStore> commandBuffer
      ) {
         BlockAnimationSection animationSection = archetypeChunk.getComponent(index, this.animationSectionType);

         assert animationSection != null;

         // Marks the section for saving before the component is removed, so the removal is
         // persisted.
         if (animationSection.isEmpty()) {
            ChunkSection chunkSection = archetypeChunk.getComponent(index, ChunkSection.getComponentType());

            assert chunkSection != null;

            chunkSection.markNeedsSaving();
            // The removal goes through the command buffer passed to the tick rather than directly
            // through the store being iterated.
            BlockAnimationModule.removeSectionIfEmpty(
               commandBuffer, archetypeChunk.getReferenceTo(index), this.animationSectionType, animationSection
            );
         }
      }

      @Nonnull
      public Query<ChunkStore> getQuery() {
         return this.query;
      }
   }

   static final class ReplicateChanges extends TickingSystem<ChunkStore> implements RunWhenPausedSystem<ChunkStore> {
      @Nonnull
      private final ComponentType<ChunkStore, BlockAnimationSection> animationSectionType;
      @Nonnull
      private final ResourceType<ChunkStore, BlockAnimationDirtySections> dirtySectionsType;

      ReplicateChanges(
         @Nonnull ComponentType<ChunkStore, BlockAnimationSection> animationSectionType,
         @Nonnull ResourceType<ChunkStore, BlockAnimationDirtySections> dirtySectionsType
      ) {
         this.animationSectionType = animationSectionType;
         this.dirtySectionsType = dirtySectionsType;
      }

      @Override
      public void tick(float dt, int systemIndex, @Nonnull Store<ChunkStore> store) {
         // drain returns the queued refs and empties the queue, so each drained ref is handled in
         // this tick only.
         List<Ref<ChunkStore>> dirtySections = store.getResource(this.dirtySectionsType).drain();
         World world = store.getExternalData().getWorld();
         // Caches the last parent ref so that consecutive sections from the same grid skip the
         // ChunkGrid lookup. It starts as null with the store's external data as the grid.
         Ref<ChunkStore> chunkGridRef = null;
         ChunkGrid chunkGrid = store.getExternalData();

         for (Ref<ChunkStore> sectionRef : dirtySections) {
            // A queued ref may have become invalid since it was added, for example when its chunk
            // was unloaded, so it is skipped.
            if (sectionRef.isValid()) {
               BlockAnimationSection animationSection = store.getComponent(sectionRef, this.animationSectionType);
               ChunkSection chunkSection = store.getComponent(sectionRef, ChunkSection.getComponentType());
               BlockSection blockSection = store.getComponent(sectionRef, BlockSection.getComponentType());
               // A section whose component was removed after queueing, such as by clearSpeed
               // emptying it, sends nothing here.
               if (animationSection != null && chunkSection != null && blockSection != null) {
                  // Resolve the owning chunk grid only when the parent changes
                  Ref<ChunkStore> parentRef = store.getParent(sectionRef);
                  // References are compared by identity. A null parent on the first section equals
                  // the initial null, so the external-data grid stays in use, which is the same
                  // fallback as below.
                  if (parentRef != chunkGridRef) {
                     chunkGridRef = parentRef;
                     ChunkGrid parentChunkGrid = parentRef != null ? store.getComponent(parentRef, ChunkGrid.getComponentType()) : null;
                     chunkGrid = parentChunkGrid != null ? parentChunkGrid : store.getExternalData();
                  }

                  SetBlockAnimationSpeeds packet = BlockAnimationSystems.createPacket(chunkGrid.getNetworkId(), chunkSection, animationSection, blockSection);
                  // Pending phases are cleared only after the packet has been built, never before.
                  // LoadPacket leaves them untouched.
                  animationSection.clearPendingPhases();
                  // Trackers are checked by chunk column, so only the section's x and z are used.
                  long chunkIndex = ChunkUtil.indexChunk(chunkSection.getX(), chunkSection.getZ());

                  for (PlayerRef playerRef : world.getPlayerRefs()) {
                     ChunkTracker tracker = playerRef.getChunkTracker();
                     // Players without a tracker, or without this chunk loaded, receive nothing.
                     if (tracker != null && tracker.isLoaded(chunkGrid, chunkIndex)) {
                        playerRef.getPacketHandler().writeNoCache(packet);
                     }
                  }
               }
            }
         }
      }
   }

   @Nonnull
   static SetBlockAnimationSpeeds createPacket(
      int chunkGridNetworkId,
      @Nonnull ChunkSection chunkSection,
      @Nonnull BlockAnimationSection animationSection,
      @Nonnull BlockSection blockSection
   ) {
      return new SetBlockAnimationSpeeds(
         chunkGridNetworkId,
         chunkSection.getX(),
         chunkSection.getY(),
         chunkSection.getZ(),
         animationSection.getRevision(),
         animationSection.toEntries(blockSection)
      );
   }
}
