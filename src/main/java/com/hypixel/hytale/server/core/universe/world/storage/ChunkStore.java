/*
 * Extends ChunkGrid as the world's top-level grid and owns the Store<ChunkStore> that holds every
 * chunk column, section and sub-grid, with itself as that store's external data. Its static
 * REGISTRY declares the chunk components, resources and packet system types for all worlds.
 * saveAll saves entities, then sections, then chunks, in that fixed order. The storage choice is
 * recorded in a JSON file in the world save folder, and sendSectionPackets collects packets from
 * the packet systems and writes them to a player in order.
 */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.util.RawJsonReader;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemType;
import com.hypixel.hytale.component.system.QuerySystem;
import com.hypixel.hytale.component.system.System;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.server.core.entity.EntitySavingSystem;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockComponentChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.EntityChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.environment.EnvironmentChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EntitySection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EnvironmentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.FluidSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.PendingSpawnSection;
import com.hypixel.hytale.server.core.universe.world.meta.state.RespawnBlock;
import com.hypixel.hytale.server.core.universe.world.storage.component.ChunkSavingSystems;
import com.hypixel.hytale.server.core.universe.world.storage.component.SectionSavingSystem;
import com.hypixel.hytale.server.core.universe.world.storage.component.SectionUnloadingSystem;
import com.hypixel.hytale.server.core.universe.world.storage.provider.IChunkStorageProvider;
import com.hypixel.hytale.server.core.util.BsonUtil;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The chunk store of a world: the external data of its {@code Store<ChunkStore>} and its main chunk grid (network id
 * 0). It holds the registry of chunk components, the saver, and the sub-grids living in the store as entities.
 */
public class ChunkStore extends ChunkGrid {
   @Nonnull
   public static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   /**
    * Static and shared by every world's store; the types below are registered once, during class
    * initialization.
    */
   public static final ComponentRegistry<ChunkStore> REGISTRY = new ComponentRegistry<>();
   /**
    * Registered without a name or codec, and its factory returns null, so there is no default
    * instance to create.
    */
   public static final ComponentType<ChunkStore, ChunkGrid> CHUNK_GRID = REGISTRY.registerComponent(ChunkGrid.class, () -> null);
   public static final ComponentType<ChunkStore, WorldChunk> WORLD_CHUNK = REGISTRY.registerComponent(WorldChunk.class, "WorldChunk", WorldChunk.CODEC);
   public static final ComponentType<ChunkStore, BlockChunk> BLOCK_CHUNK = REGISTRY.registerComponent(BlockChunk.class, "BlockChunk", BlockChunk.CODEC);
   public static final ComponentType<ChunkStore, ChunkColumn> CHUNK_COLUMN = REGISTRY.registerComponent(ChunkColumn.class, "ChunkColumn", ChunkColumn.CODEC);
   public static final ComponentType<ChunkStore, EntityChunk> ENTITY_CHUNK = REGISTRY.registerComponent(EntityChunk.class, "EntityChunk", EntityChunk.CODEC);
   public static final ComponentType<ChunkStore, BlockComponentChunk> BLOCK_COMPONENT_CHUNK = REGISTRY.registerComponent(
      BlockComponentChunk.class, "BlockComponentChunk", BlockComponentChunk.CODEC
   );
   public static final ComponentType<ChunkStore, EnvironmentChunk> ENVIRONMENT_CHUNK = REGISTRY.registerComponent(
      EnvironmentChunk.class, "EnvironmentChunk", EnvironmentChunk.CODEC
   );
   public static final ComponentType<ChunkStore, HeightmapColumn> HEIGHTMAP_COLUMN = REGISTRY.registerComponent(
      HeightmapColumn.class, "HeightmapColumn", HeightmapColumn.CODEC
   );
   /**
    * Like CHUNK_GRID, it has no name or codec and no default instance.
    */
   public static final ComponentType<ChunkStore, ChunkSection> CHUNK_SECTION = REGISTRY.registerComponent(ChunkSection.class, () -> null);
   public static final ComponentType<ChunkStore, BlockSection> BLOCK_SECTION = REGISTRY.registerComponent(BlockSection.class, "Block", BlockSection.CODEC);
   public static final ComponentType<ChunkStore, FluidSection> FLUID_SECTION = REGISTRY.registerComponent(FluidSection.class, "Fluid", FluidSection.CODEC);
   public static final ComponentType<ChunkStore, EnvironmentSection> ENVIRONMENT_SECTION = REGISTRY.registerComponent(
      EnvironmentSection.class, "Environment", EnvironmentSection.CODEC
   );
   /**
    * Has a real factory, which is what lets MemberSystem's ensureAndGetComponent create one on a
    * section that lacks it. It is registered without a codec.
    */
   public static final ComponentType<ChunkStore, EntitySection> ENTITY_SECTION = REGISTRY.registerComponent(EntitySection.class, EntitySection::new);
   public static final ComponentType<ChunkStore, BlockComponentSection> BLOCK_COMPONENT_SECTION = REGISTRY.registerComponent(
      BlockComponentSection.class, BlockComponentSection::new
   );
   /**
    * The factory hands out the shared instance, matching PendingSpawnSection's clone.
    */
   public static final ComponentType<ChunkStore, PendingSpawnSection> PENDING_SPAWN_SECTION = REGISTRY.registerComponent(
      PendingSpawnSection.class, () -> PendingSpawnSection.INSTANCE
   );
   public static final ComponentType<ChunkStore, RespawnBlock> RESPAWN_BLOCK = REGISTRY.registerComponent(RespawnBlock.class, "RespawnBlock", RespawnBlock.CODEC);
   public static final ResourceType<ChunkStore, ChunkSavingSystems.Data> SAVE_RESOURCE = REGISTRY.registerResource(
      ChunkSavingSystems.Data.class, ChunkSavingSystems.Data::new
   );
   public static final ResourceType<ChunkStore, SectionUnloadingSystem.Data> SECTION_UNLOAD_RESOURCE = REGISTRY.registerResource(
      SectionUnloadingSystem.Data.class, SectionUnloadingSystem.Data::new
   );
   /**
    * Private, so only loadRecordedStorage and recordStorage use it.
    */
   private static final ResourceType<ChunkStore, ChunkGrid.ChunkStorage> CHUNK_STORAGE_RESOURCE = REGISTRY.registerResource(
      ChunkGrid.ChunkStorage.class, ChunkGrid.ChunkStorage::new
   );
   /** Where the {@link ChunkGrid.ChunkStorage} resource is kept, in the world's save folder. */
   private static final String CHUNK_STORAGE_FILE = "resources/ChunkStorage.json";
   /** The main grid is 0; sub-grids get the next ids. */
   private int nextGridNetworkId = 1;
   @Nullable
   private IChunkSaver saver;

   public ChunkStore(@Nonnull World world) {
      super(world, null);
      // The store takes this object as its external data, which is how systems reach the world
      // through store.getExternalData().getWorld().
      this.store = new Store<>(REGISTRY, this);
      this.networkId = 0;
      this.openGenerationScope();
   }

   @Nullable
   @Override
   public IChunkSaver getSaver() {
      return this.saver;
   }

   public void setSaver(@Nullable IChunkSaver saver) {
      this.saver = saver;
   }

   /**
    * The chunk storage the world's chunks were last recorded in, read from the save folder; null when none is recorded.
    */
   @Nullable
   public IChunkStorageProvider<?> loadRecordedStorage() throws IOException {
      // The result also stays in the resource, so a later call without the file still returns it.
      ChunkGrid.ChunkStorage resource = this.store.getResource(CHUNK_STORAGE_RESOURCE);
      Path file = this.getWorld().getSavePath().resolve(CHUNK_STORAGE_FILE);
      // With no file, the resource keeps what it had: null on a new store, or the provider
      // recorded last.
      if (Files.exists(file)) {
         try (RawJsonReader reader = RawJsonReader.fromJsonString(Files.readString(file))) {
            // Only currentProvider is taken from the decoded copy, and try-with-resources closes
            // the reader. A file that cannot be read raises IOException to the caller.
            resource.currentProvider = ChunkGrid.ChunkStorage.CODEC.decodeJson(reader, new ExtraInfo()).currentProvider;
         }
      }

      return resource.currentProvider;
   }

   /**
    * Records that the world's chunks are in the given storage, and writes that to the save folder.
    */
   public void recordStorage(@Nonnull IChunkStorageProvider<?> provider) {
      ChunkGrid.ChunkStorage resource = this.store.getResource(CHUNK_STORAGE_RESOURCE);
      // Set before writing, so if the write fails the in-memory record has already changed while
      // the file has not.
      resource.currentProvider = provider;
      try {
         Path file = this.getWorld().getSavePath().resolve(CHUNK_STORAGE_FILE);
         // Creates the resources folder the first time a world's storage is recorded.
         Files.createDirectories(file.getParent());
         Files.writeString(file, BsonUtil.toJson(ChunkGrid.ChunkStorage.CODEC.encode(resource, new ExtraInfo()).asDocument()), StandardCharsets.UTF_8);
      } catch (IOException e) {
         // Rethrown unchecked because the method declares no IOException; the failure still
         // reaches the caller.
         throw new UncheckedIOException(e);
      }
   }

   /**
    * Gives a sub-grid entity of this store its network id and opens its generation.
    */
   public synchronized void registerChunkGrid(@Nonnull Ref<ChunkStore> ref, @Nonnull ChunkGrid chunkGrid) {
      // Synchronized so two grids never get the same id. Ids only increase and unregisterChunkGrid
      // gives none back: after grids 1 and 2 are registered and grid 2 is removed, the next grid
      // gets 3.
      chunkGrid.onAddedToStore(ref, this.nextGridNetworkId++);
   }

   /**
    * Stops the sub-grid's generation and drops its chunks.
    */
   public void unregisterChunkGrid(@Nonnull ChunkGrid chunkGrid) {
      chunkGrid.onRemovedFromStore();
   }

   /**
    * World thread. Starts saves of every dirty entity, then of every dirty section (a changed entity marks its own),
    * and waits for all pending saves.
    */
   public void saveAll() {
      // Entity and section saving need a cubic saver and a world config that allows chunk saving;
      // otherwise only the flush below runs.
      if (this.saver instanceof IChunkSaver.Cubic cubic && this.getWorld().getWorldConfig().canSaveChunks()) {
         ChunkSavingSystems.Data data = this.store.getResource(SAVE_RESOURCE);
         // Entities go first: a changed entity marks its section, so sections marked this way are
         // saved by the next call in the same pass.
         EntitySavingSystem.flushAllDirty(this.getWorld(), cubic, data, null);
         SectionSavingSystem.flushAllDirty(this.store, cubic, data, null);
         // All three flushes share the same SAVE_RESOURCE data, whose saving futures are waited on
         // next.
         ChunkSavingSystems.flushAllDirty(this.store, cubic, data);
         data.waitForSavingFutures(this.getWorld()::consumeTaskQueue);
      }

      // The saver is flushed even when saving is off or the saver is not cubic; a flush failure is
      // logged, not thrown.
      if (this.saver != null) {
         try {
            this.saver.flush();
         } catch (IOException e) {
            LOGGER.at(Level.SEVERE).withCause(e).log("Failed to flush the chunk storage of %s", this.getWorld().getName());
         }
      }
   }

   /**
    * Stops generation, removes every chunk entity and closes the loader.
    */
   public void shutdown() {
      // Generation stops before the store shuts down, and the loader closes last; a failure to
      // close is only logged and does not stop the shutdown.
      this.stopGeneration();
      this.store.shutdown();
      IChunkLoader loader = this.getLoader();
      if (loader != null) {
         try {
            loader.close();
         } catch (IOException e) {
            LOGGER.at(Level.WARNING).withCause(e).log("Failed to close the chunk loader of %s", this.getWorld().getName());
         }
      }
   }

   /**
    * Adds packets for one section that is being sent to a player. Systems whose packets are ready at once.
    */
   public abstract static class LoadPacketDataQuerySystem extends System<ChunkStore> implements QuerySystem<ChunkStore> {
      /**
       * Declared non-parallel; sendSectionPackets calls fetch itself, one entity at a time, on the
       * calling thread.
       */
      public boolean isParallel() {
         return false;
      }

      /**
       * Appends finished packets to results; they are sent in the order added, after the packets
       * of earlier systems.
       */
      public abstract void fetch(
         int index,
         @Nonnull ArchetypeChunk<ChunkStore> archetypeChunk,
         @Nonnull Store<ChunkStore> store,
         @Nonnull CommandBuffer<ChunkStore> commandBuffer,
         @Nonnull PlayerRef player,
         @Nonnull List<ToClientPacket> results
      );
   }

   /**
    * As LoadPacketDataQuerySystem, for packets that are built asynchronously.
    */
   public abstract static class LoadFuturePacketDataQuerySystem extends System<ChunkStore> implements QuerySystem<ChunkStore> {
      /**
       * Appends futures to the same list that sendSectionPackets writes from, so an unfinished
       * future holds back every later packet until it completes.
       */
      public abstract void fetch(
         int index,
         @Nonnull ArchetypeChunk<ChunkStore> archetypeChunk,
         @Nonnull Store<ChunkStore> store,
         @Nonnull CommandBuffer<ChunkStore> commandBuffer,
         @Nonnull PlayerRef player,
         @Nonnull List<CompletableFuture<ToClientPacket>> results
      );
   }

   /**
    * Two separate system types, so the caller can tell from an index which kind each system is.
    */
   private static final SystemType<ChunkStore, LoadPacketDataQuerySystem> LOAD_PACKET_DATA_SYSTEM = REGISTRY.registerSystemType(LoadPacketDataQuerySystem.class);
   private static final SystemType<ChunkStore, LoadFuturePacketDataQuerySystem> LOAD_FUTURE_PACKET_DATA_SYSTEM = REGISTRY.registerSystemType(
      LoadFuturePacketDataQuerySystem.class
   );

   /**
    * World thread. Writes the packets of a section that enters a player's view: for the section, then each of its block
    * entities, every packet data system whose query matches it fetches its packets, in system order. They go out in
    * that order, each once it and those before it are built; one that fails to build is logged and skipped.
    */
   public void sendSectionPackets(@Nonnull Ref<ChunkStore> sectionRef, @Nonnull PlayerRef player) {
      // The section comes first, so its packets go out before those of its block entities.
      List<Ref<ChunkStore>> refs = new ArrayList<>(List.of(sectionRef));
      BlockComponentSection blockEntities = this.store.getComponent(sectionRef, BLOCK_COMPONENT_SECTION);
      if (blockEntities != null) {
         // Block entity refs follow in the order values() yields them.
         refs.addAll(blockEntities.getBlockReferences().values());
      }

      ComponentRegistry.Data<ChunkStore> data = REGISTRY.getData();
      BitSet ready = data.getSystemIndexesForType(LOAD_PACKET_DATA_SYSTEM);
      BitSet systems = data.getSystemIndexesForType(LOAD_FUTURE_PACKET_DATA_SYSTEM);
      // The union, walked by index, puts both kinds into one system order; ready tells which kind
      // index i is.
      systems.or(ready);
      List<CompletableFuture<ToClientPacket>> packets = new ArrayList<>();
      for (Ref<ChunkStore> ref : refs) {
         this.store.forEntity(ref, (index, chunk, commandBuffer) -> {
            for (int i = systems.nextSetBit(0); i >= 0; i = systems.nextSetBit(i + 1)) {
               if (ready.get(i)) {
                  LoadPacketDataQuerySystem system = data.getSystem(i, LOAD_PACKET_DATA_SYSTEM);
                  // A fresh list per system, so each of its packets is wrapped in order as an
                  // already completed future.
                  List<ToClientPacket> built = new ArrayList<>();
                  // A system whose query does not match this entity's archetype adds nothing.
                  if (system.test(REGISTRY, chunk.getArchetype())) {
                     system.fetch(index, chunk, this.store, commandBuffer, player, built);
                  }

                  built.forEach(packet -> packets.add(CompletableFuture.completedFuture(packet)));
               } else {
                  LoadFuturePacketDataQuerySystem system = data.getSystem(i, LOAD_FUTURE_PACKET_DATA_SYSTEM);
                  if (system.test(REGISTRY, chunk.getArchetype())) {
                     system.fetch(index, chunk, this.store, commandBuffer, player, packets);
                  }
               }
            }
         });
      }

      // Each link waits for both the previous write and its own packet, so writes keep list order.
      // With A ready, B pending and C ready, A is written at once and C only after B completes.
      // The method returns without waiting for any write.
      CompletableFuture<Object> written = CompletableFuture.completedFuture(null);
      for (CompletableFuture<ToClientPacket> packet : packets) {
         written = written.thenCombine(packet, (done, built) -> {
            player.getPacketHandler().writeNoCache(built);
            return null;
         }).exceptionally(error -> {
            LOGGER.at(Level.WARNING).withCause(error).log("Failed to send a section packet");
            return null;
         });
      }
   }
}
