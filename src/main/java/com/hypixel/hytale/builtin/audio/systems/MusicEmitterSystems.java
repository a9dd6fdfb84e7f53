/*
 * Keeps players' clients in step with blocks that carry a MusicEmitterBlock component by building
 * SetBlockMusicEmitter packets. Lifecycle reacts when such a block entity is spawned or removed,
 * Replication reacts when the component itself is added, replaced or removed, and PacketSystem
 * adds the packet to the data sent when a chunk loads for a player. The shared helpers turn block
 * state info into a world position and chunk index, work out how far playback has run, and send a
 * packet to each player who has that chunk loaded. The emitter's origin time is set from world
 * time the first time a spawn or add/set sees it unset, and every later packet carries the time
 * elapsed since then. Removal packets carry a null config and a zero offset.
 */
package com.hypixel.hytale.builtin.audio.systems;

import com.hypixel.hytale.builtin.audio.components.MusicEmitterBlock;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.HierarchyScope;
import com.hypixel.hytale.component.system.HolderSystem;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.BlockPosition;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.packets.world.SetBlockMusicEmitter;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.time.TimeResource;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Instant;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class MusicEmitterSystems {
   /**
    * The private constructor stops instances from being made; only the nested systems and static
    * helpers are used.
    */
   private MusicEmitterSystems() {
   }

   /**
    * Returns null if the info is null, its section ref is no longer valid, or the section has no
    * ChunkSection component. Otherwise it unpacks the block's local x, y and z from its packed
    * index, adds them to the section's coordinates, and builds the chunk index from section X and
    * Z only. Because Y is left out, every section in the same vertical column shares one chunk
    * index.
    */
   @Nullable
   static EmitterLocation resolveLocation(@Nullable BlockModule.BlockStateInfo info, @Nonnull Store<ChunkStore> chunkStore) {
      if (info == null) {
         return null;
      } else {
         Ref<ChunkStore> sectionRef = info.getSectionRef();
         if (!sectionRef.isValid()) {
            return null;
         } else {
            ChunkSection section = chunkStore.getComponent(sectionRef, ChunkSection.getComponentType());
            if (section == null) {
               return null;
            } else {
               int index = info.getIndex();
               int worldX = ChunkUtil.worldCoordFromLocalCoord(section.getX(), ChunkUtil.xFromIndex(index));
               int worldY = ChunkUtil.worldCoordFromLocalCoord(section.getY(), ChunkUtil.yFromIndex(index));
               int worldZ = ChunkUtil.worldCoordFromLocalCoord(section.getZ(), ChunkUtil.zFromIndex(index));
               long chunkIndex = ChunkUtil.indexChunk(section.getX(), section.getZ());
               return new EmitterLocation(new BlockPosition(worldX, worldY, worldZ), chunkIndex);
            }
         }
      }
   }

   private static void pushToViewers(@Nonnull World world, @Nullable ChunkGrid chunkGrid, long chunkIndex, @Nonnull SetBlockMusicEmitter packet) {
      // With no parent grid, the world's own chunk store is the grid used for the chunk-tracker
      // check.
      ChunkGrid grid = chunkGrid != null ? chunkGrid : world.getChunkStore();

      for (PlayerRef playerRef : world.getPlayerRefs()) {
         // Only players whose chunk tracker reports this chunk loaded get the packet, so players
         // who lack the block are skipped.
         if (playerRef.getChunkTracker().isLoaded(grid, chunkIndex)) {
            playerRef.getPacketHandler().writeNoCache(packet);
         }
      }
   }

   /**
    * An origin of 0 means the origin was never set, so the offset is 0. Otherwise the offset is
    * the elapsed time, clamped at 0 when now is before the origin. Example: origin 1000 and now
    * 4500 gives 3500; origin 1000 and now 900 gives 0.
    */
   private static long playbackOffsetMillis(@Nonnull MusicEmitterBlock emitter, @Nonnull Instant now) {
      long origin = emitter.getOriginEpochMillis();
      return origin == 0L ? 0L : Math.max(0L, now.toEpochMilli() - origin);
   }

   /**
    * Pairs a block's world position with the index of the chunk column that holds it, so callers
    * can pick which players to notify.
    */
   static record EmitterLocation(@Nonnull BlockPosition position, long chunkIndex) {
   }

   /**
    * Handles whole block entities that carry the emitter component as they enter or leave the
    * chunk store.
    */
   public static class Lifecycle extends HolderSystem<ChunkStore> {
      @Nonnull
      private final ComponentType<ChunkStore, MusicEmitterBlock> musicEmitterBlockComponentType;
      @Nonnull
      private final ResourceType<EntityStore, TimeResource> timeResourceType;

      public Lifecycle(@Nonnull ComponentType<ChunkStore, MusicEmitterBlock> musicEmitterBlockComponentType) {
         this.musicEmitterBlockComponentType = musicEmitterBlockComponentType;
         this.timeResourceType = TimeResource.getResourceType();
      }

      @Override
      public Query<ChunkStore> getQuery() {
         return this.musicEmitterBlockComponentType;
      }

      @Nonnull
      @Override
      public HierarchyScope getHierarchyScope() {
         return HierarchyScope.ALL;
      }

      @Override
      public void onEntityAdd(@Nonnull Holder<ChunkStore> holder, @Nonnull AddReason reason, @Nonnull Store<ChunkStore> store) {
         // Only the SPAWN reason sends a packet here. Any other add reason sends nothing from this
         // system.
         if (reason == AddReason.SPAWN) {
            MusicEmitterBlock emitter = holder.getComponent(this.musicEmitterBlockComponentType);
            if (emitter != null) {
               World world = store.getExternalData().getWorld();
               EntityStore entityStore = world.getEntityStore();
               TimeResource timeResource = entityStore.getStore().getResource(this.timeResourceType);
               Instant now = timeResource.getNow();
               // The origin is set only when still 0, so an emitter that already has an origin
               // keeps its playback offset unchanged.
               if (emitter.getOriginEpochMillis() == 0L) {
                  emitter.setOriginEpochMillis(now.toEpochMilli());
               }

               BlockModule.BlockStateInfo info = holder.getComponent(BlockModule.BlockStateInfo.getComponentType());
               MusicEmitterSystems.EmitterLocation location = MusicEmitterSystems.resolveLocation(info, store);
               if (location != null) {
                  // The parent grid is looked up from the section ref. Its network id goes in the
                  // packet, and 0 is used when there is no grid.
                  ChunkGrid chunkGrid = ChunkGrid.getParentChunkGrid(store, info.getSectionRef());
                  int networkId = chunkGrid != null ? chunkGrid.getNetworkId() : 0;
                  SetBlockMusicEmitter packet = new SetBlockMusicEmitter(
                     networkId,
                     location.position(),
                     emitter.toEmitterConfigPacket(),
                     MusicEmitterSystems.playbackOffsetMillis(emitter, now)
                  );
                  MusicEmitterSystems.pushToViewers(world, chunkGrid, location.chunkIndex(), packet);
               }
            }
         }
      }

      @Override
      public void onEntityRemoved(@Nonnull Holder<ChunkStore> holder, @Nonnull RemoveReason reason, @Nonnull Store<ChunkStore> store) {
         // Only the REMOVE reason tells players; entities leaving for any other reason send
         // nothing from this system.
         if (reason == RemoveReason.REMOVE) {
            BlockModule.BlockStateInfo info = holder.getComponent(BlockModule.BlockStateInfo.getComponentType());
            MusicEmitterSystems.EmitterLocation location = MusicEmitterSystems.resolveLocation(info, store);
            if (location != null) {
               ChunkGrid chunkGrid = ChunkGrid.getParentChunkGrid(store, info.getSectionRef());
               int networkId = chunkGrid != null ? chunkGrid.getNetworkId() : 0;
               // A null config with a zero offset is the removal form of the packet, the same form
               // Replication sends when the component is removed.
               SetBlockMusicEmitter packet = new SetBlockMusicEmitter(networkId, location.position(), null, 0L);
               MusicEmitterSystems.pushToViewers(store.getExternalData().getWorld(), chunkGrid, location.chunkIndex(), packet);
            }
         }
      }
   }

   /**
    * Adds one packet per emitter block to the list sent when chunk data is loaded for a player.
    * Nothing is pushed directly here; the caller decides who gets the results.
    */
   public static class PacketSystem extends ChunkStore.LoadPacketDataQuerySystem {
      @Nonnull
      private final ComponentType<ChunkStore, MusicEmitterBlock> musicEmitterBlockComponentType;
      @Nonnull
      private final ResourceType<EntityStore, TimeResource> timeResourceType;

      public PacketSystem(@Nonnull ComponentType<ChunkStore, MusicEmitterBlock> musicEmitterBlockComponentType) {
         this.musicEmitterBlockComponentType = musicEmitterBlockComponentType;
         this.timeResourceType = TimeResource.getResourceType();
      }

      @Override
      public Query<ChunkStore> getQuery() {
         return this.musicEmitterBlockComponentType;
      }

      @Override
      public boolean isParallel() {
         // Runs in parallel. fetch only reads components and the time resource and never sets the
         // origin, so an emitter whose origin is still 0 is reported with offset 0.
         return true;
      }

      @Override
      public void fetch(
         int index,
         @Nonnull ArchetypeChunk<ChunkStore> archetypeChunk,
         @Nonnull Store<ChunkStore> store,
         CommandBuffer<ChunkStore> commandBuffer,
         PlayerRef player,
         @Nonnull List<ToClientPacket> results
      ) {
         MusicEmitterBlock emitter = archetypeChunk.getComponent(index, this.musicEmitterBlockComponentType);
         if (emitter != null) {
            BlockModule.BlockStateInfo info = archetypeChunk.getComponent(index, BlockModule.BlockStateInfo.getComponentType());
            MusicEmitterSystems.EmitterLocation location = MusicEmitterSystems.resolveLocation(info, store);
            if (location != null) {
               World world = store.getExternalData().getWorld();
               EntityStore entityStore = world.getEntityStore();
               TimeResource timeResource = entityStore.getStore().getResource(this.timeResourceType);
               Instant now = timeResource.getNow();
               // The parent ref of the archetype chunk is used to find the grid, and its ChunkGrid
               // component is read through the command buffer. A missing parent or grid gives
               // network id 0.
               Ref<ChunkStore> parentRef = archetypeChunk.getParent();
               ChunkGrid chunkGrid = parentRef != null ? commandBuffer.getComponent(parentRef, ChunkGrid.getComponentType()) : null;
               int networkId = chunkGrid != null ? chunkGrid.getNetworkId() : 0;
               // The packet goes only into results; the player argument is not used to filter
               // anything.
               results.add(
                  new SetBlockMusicEmitter(
                     networkId,
                     location.position(),
                     emitter.toEmitterConfigPacket(),
                     MusicEmitterSystems.playbackOffsetMillis(emitter, now)
                  )
               );
            }
         }
      }
   }

   /**
    * Handles the emitter component being added to, replaced on, or removed from a block entity
    * that already exists. These are changes that Lifecycle's spawn and remove hooks do not cover.
    */
   public static class Replication extends RefChangeSystem<ChunkStore, MusicEmitterBlock> {
      @Nonnull
      private final ComponentType<ChunkStore, MusicEmitterBlock> musicEmitterBlockComponentType;
      @Nonnull
      private final ResourceType<EntityStore, TimeResource> timeResourceType;

      public Replication(@Nonnull ComponentType<ChunkStore, MusicEmitterBlock> musicEmitterBlockComponentType) {
         this.musicEmitterBlockComponentType = musicEmitterBlockComponentType;
         this.timeResourceType = TimeResource.getResourceType();
      }

      @Nonnull
      @Override
      public Query<ChunkStore> getQuery() {
         return this.musicEmitterBlockComponentType;
      }

      @Nonnull
      @Override
      public HierarchyScope getHierarchyScope() {
         return HierarchyScope.ALL;
      }

      @Nonnull
      @Override
      public ComponentType<ChunkStore, MusicEmitterBlock> componentType() {
         return this.musicEmitterBlockComponentType;
      }

      @Override
      public void onComponentAdded(
         @Nonnull Ref<ChunkStore> ref,
         @Nonnull MusicEmitterBlock component,
         @Nonnull Store<ChunkStore> store,
         @Nonnull CommandBuffer<ChunkStore> commandBuffer
      ) {
         // Adding a component and replacing one both go through pushAdd, so players always get the
         // full current config.
         this.pushAdd(ref, component, store);
      }

      @Override
      public void onComponentSet(
         @Nonnull Ref<ChunkStore> ref,
         @Nullable MusicEmitterBlock oldComponent,
         @Nonnull MusicEmitterBlock newComponent,
         @Nonnull Store<ChunkStore> store,
         @Nonnull CommandBuffer<ChunkStore> commandBuffer
      ) {
         // The old component is ignored; the new one is sent as it stands, and its origin is set
         // in pushAdd if it is 0.
         this.pushAdd(ref, newComponent, store);
      }

      @Override
      public void onComponentRemoved(
         @Nonnull Ref<ChunkStore> ref,
         @Nonnull MusicEmitterBlock component,
         @Nonnull Store<ChunkStore> store,
         @Nonnull CommandBuffer<ChunkStore> commandBuffer
      ) {
         // Block state info is read from the store for this ref. If it is missing or the section
         // is gone, resolveLocation returns null and no removal is sent.
         BlockModule.BlockStateInfo info = store.getComponent(ref, BlockModule.BlockStateInfo.getComponentType());
         MusicEmitterSystems.EmitterLocation location = MusicEmitterSystems.resolveLocation(info, store);
         if (location != null) {
            // Here the parent grid is looked up from the block ref itself, not from the section
            // ref used in Lifecycle.
            ChunkGrid chunkGrid = ChunkGrid.getParentChunkGrid(store, ref);
            int networkId = chunkGrid != null ? chunkGrid.getNetworkId() : 0;
            SetBlockMusicEmitter packet = new SetBlockMusicEmitter(networkId, location.position(), null, 0L);
            MusicEmitterSystems.pushToViewers(store.getExternalData().getWorld(), chunkGrid, location.chunkIndex(), packet);
         }
      }

      /**
       * Reads the world time, sets the origin if it is unset, resolves the block's location, and
       * sends the config and elapsed offset to players with the chunk loaded. If the location
       * cannot be resolved, the origin may still be set but no packet goes out.
       */
      private void pushAdd(@Nonnull Ref<ChunkStore> ref, @Nonnull MusicEmitterBlock component, @Nonnull Store<ChunkStore> store) {
         World world = store.getExternalData().getWorld();
         EntityStore entityStore = world.getEntityStore();
         TimeResource timeResource = entityStore.getStore().getResource(this.timeResourceType);
         Instant now = timeResource.getNow();
         if (component.getOriginEpochMillis() == 0L) {
            component.setOriginEpochMillis(now.toEpochMilli());
         }

         BlockModule.BlockStateInfo info = store.getComponent(ref, BlockModule.BlockStateInfo.getComponentType());
         MusicEmitterSystems.EmitterLocation location = MusicEmitterSystems.resolveLocation(info, store);
         if (location != null) {
            ChunkGrid chunkGrid = ChunkGrid.getParentChunkGrid(store, ref);
            int networkId = chunkGrid != null ? chunkGrid.getNetworkId() : 0;
            SetBlockMusicEmitter packet = new SetBlockMusicEmitter(
               networkId, location.position(), component.toEmitterConfigPacket(), MusicEmitterSystems.playbackOffsetMillis(component, now)
            );
            MusicEmitterSystems.pushToViewers(world, chunkGrid, location.chunkIndex(), packet);
         }
      }
   }
}
