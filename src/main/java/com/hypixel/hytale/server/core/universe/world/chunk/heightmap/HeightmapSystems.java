/*
 * Two component systems look after each chunk column's heightmap. MigrateHeightmap runs when a
 * chunk entity with a BlockChunk and a WorldChunk is added. It moves any legacy heightmap data
 * into a HeightmapColumn and converts that column to the IHeightmap type the store's chunk loader
 * expects, marking the chunk for saving when anything changed. ReplicateChanges ticks every
 * HeightmapColumn, including while paused, and drains its changed-column bits. From those bits it
 * marks the chunk for saving, invalidates the cached column packet, schedules light invalidation,
 * notifies the world map, and sends players a full, single or batched height update.
 */
package com.hypixel.hytale.server.core.universe.world.chunk.heightmap;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.component.system.tick.RunWhenPausedSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.packets.world.ServerSetHeight;
import com.hypixel.hytale.protocol.packets.world.ServerSetHeights;
import com.hypixel.hytale.protocol.packets.world.SetChunkHeightmap;
import com.hypixel.hytale.protocol.packets.world.SetHeightCmd;
import com.hypixel.hytale.server.core.modules.entity.player.ChunkTracker;
import com.hypixel.hytale.server.core.modules.migrations.ChunkColumnMigrationSystem;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkFlag;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.palette.ShortBytePalette;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkLoader;
import com.hypixel.hytale.server.core.universe.world.storage.component.ChunkGridEntityTickingSystem;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapRefreshHandler;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.BitSet;
import java.util.Collection;
import java.util.Set;
import java.util.function.Function;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class HeightmapSystems {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   private static final int MAX_CHANGES_PER_PACKET = 512;

   public HeightmapSystems() {
   }

   /**
    * Migration runs only on entity add; onEntityRemoved does nothing.
    */
   public static class MigrateHeightmap extends ChunkColumnMigrationSystem {
      @Nonnull
      private final ComponentType<ChunkStore, BlockChunk> blockChunkType;
      @Nonnull
      private final ComponentType<ChunkStore, HeightmapColumn> heightmapType;
      @Nonnull
      private final ComponentType<ChunkStore, WorldChunk> worldChunkType;
      @Nonnull
      private final Function<Store<ChunkStore>, IChunkLoader> loaderOf;
      @Nonnull
      private final Query<ChunkStore> query;

      public MigrateHeightmap(
         @Nonnull ComponentType<ChunkStore, BlockChunk> blockChunkType,
         @Nonnull ComponentType<ChunkStore, HeightmapColumn> heightmapType,
         @Nonnull ComponentType<ChunkStore, WorldChunk> worldChunkType,
         @Nonnull Function<Store<ChunkStore>, IChunkLoader> loaderOf
      ) {
         this.blockChunkType = blockChunkType;
         this.heightmapType = heightmapType;
         this.worldChunkType = worldChunkType;
         this.loaderOf = loaderOf;
         // Both components are required, so the asserts in onEntityAdd hold for every matched
         // entity.
         this.query = Query.and(blockChunkType, worldChunkType);
      }

      @Override
      public void onEntityAdd(@Nonnull Holder<ChunkStore> holder, @Nonnull AddReason reason, @Nonnull Store<ChunkStore> store) {
         BlockChunk blockChunk = holder.getComponent(this.blockChunkType);

         assert blockChunk != null;

         // A chunk with neither a heightmap component nor legacy data is left alone and gets no
         // HeightmapColumn here.
         if (holder.getComponent(this.heightmapType) != null || blockChunk.hasLegacyHeightmap()) {
            WorldChunk worldChunk = holder.getComponent(this.worldChunkType);

            assert worldChunk != null;

            // The loader is resolved per call and may be null, which migrate accepts.
            if (migrate(holder, worldChunk.getX(), worldChunk.getZ(), this.blockChunkType, this.heightmapType, this.loaderOf.apply(store))) {
               worldChunk.markNeedsSaving();
            }
         }
      }

      /**
       * Returns true when legacy data was found or the heightmap's implementation type was
       * replaced. Either case means the stored form differs from the in-memory one. It is static
       * and takes explicit chunk coordinates, so it can run on a holder outside this system.
       */
      public static boolean migrate(
         @Nonnull Holder<ChunkStore> holder,
         int chunkX,
         int chunkZ,
         @Nonnull ComponentType<ChunkStore, BlockChunk> blockChunkType,
         @Nonnull ComponentType<ChunkStore, HeightmapColumn> heightmapType,
         @Nullable IChunkLoader loader
      ) {
         BlockChunk blockChunk = holder.getComponent(blockChunkType);

         assert blockChunk != null;

         ShortBytePalette legacy = blockChunk.takeLegacyHeightmap();
         HeightmapColumn heightmap = holder.getComponent(heightmapType);
         if (heightmap == null) {
            // A fresh column is loaded with its coordinates before it is attached to the holder.
            heightmap = new HeightmapColumn(IHeightmap.forLoader(loader));
            heightmap.load(chunkX, chunkZ);
            holder.addComponent(heightmapType, heightmap);
         }

         IHeightmap currentHeightmap = heightmap.getHeightmap();
         boolean requiresSave = legacy != null;
         // Convert the stored heightmap to the implementation the loader expects
         if (currentHeightmap.getClass() != IHeightmap.typeForLoader(loader)) {
            // The count is taken before conversion because LegacyHeightmap.importFrom clamps tops
            // of 320 or more to 319 and drops negative tops; only tree heightmaps are checked.
            if (currentHeightmap instanceof TreeHeightmap) {
               logCubicTopsOutsideLegacyRange(currentHeightmap);
            }

            IHeightmap newMap = IHeightmap.forLoader(loader);
            newMap.importFrom(currentHeightmap);
            heightmap.setHeightmap(newMap);
            currentHeightmap = newMap;
            requiresSave = true;
         }

         // Legacy heights are imported after any type conversion, so they are written into the
         // final implementation chosen for the loader.
         if (legacy != null) {
            currentHeightmap.importFrom(new LegacyHeightmap(legacy));
         }

         return requiresSave;
      }

      @Override
      public void onEntityRemoved(@Nonnull Holder<ChunkStore> holder, @Nonnull RemoveReason reason, @Nonnull Store<ChunkStore> store) {
      }

      @Nullable
      @Override
      public Query<ChunkStore> getQuery() {
         return this.query;
      }

      /**
       * Empty columns (Integer.MIN_VALUE) are skipped. For example, tops of -5, 400 and 100 give
       * one dropped and one clamped column, and a warning is logged.
       */
      private static void logCubicTopsOutsideLegacyRange(@Nonnull IHeightmap heightmap) {
         int clamped = 0;
         int dropped = 0;

         for (int top : heightmap.serializeToInts()) {
            if (top != Integer.MIN_VALUE) {
               if (top < 0) {
                  dropped++;
               } else if (top >= 320) {
                  clamped++;
               }
            }
         }

         if (clamped != 0 || dropped != 0) {
            HeightmapSystems.LOGGER
               .at(Level.WARNING)
               .log("Tree-to-legacy heightmap conversion clamped %d and dropped %d column tops outside the legacy range", clamped, dropped);
         }
      }
   }

   /**
    * Runs once per heightmap column per tick. The changed-column set is drained at the start, so
    * each change is replicated once.
    */
   public static class ReplicateChanges extends ChunkGridEntityTickingSystem implements RunWhenPausedSystem<ChunkStore> {
      private static final Query<ChunkStore> QUERY = HeightmapColumn.getComponentType();

      @Override
      public boolean isParallel(int archetypeChunkSize, int taskCount) {
         return EntityTickingSystem.maybeUseParallel(archetypeChunkSize, taskCount);
      }

      @Override
      public boolean isExplicitQuery() {
         return true;
      }

      @Override
      public void tick(
         float dt,
         int index,
         @Nullable Ref<ChunkStore> parentChunkGridRef,
         @Nonnull ChunkGrid parentChunkGrid,
         @Nonnull ArchetypeChunk<ChunkStore> archetypeChunk,
         @Nonnull Store<ChunkStore> store,
         @Nonnull CommandBuffer<ChunkStore> commandBuffer
      ) {
         int chunkGridNetworkId = parentChunkGrid.getNetworkId();
         HeightmapColumn heightmapColumn = archetypeChunk.getComponent(index, HeightmapColumn.getComponentType());

         assert heightmapColumn != null;

         // Each set bit is a column index inside this chunk; an empty set means nothing else in
         // tick runs.
         BitSet changes = heightmapColumn.getAndClearChangedColumns();
         if (!changes.isEmpty()) {
            // The world map is only notified for columns whose grid has no parent reference.
            if (parentChunkGridRef == null) {
               WorldMapRefreshHandler.onHeightmapChanged(store, heightmapColumn.getColumnX(), heightmapColumn.getColumnZ(), changes);
            }

            World world = store.getExternalData().getWorld();
            WorldChunk worldChunk = archetypeChunk.getComponent(index, WorldChunk.getComponentType());
            // New chunks are only marked for saving when the world config saves new chunks; chunks
            // already on disk always are.
            if (worldChunk != null && (worldChunk.is(ChunkFlag.ON_DISK) || world.getWorldConfig().shouldSaveNewChunks())) {
               worldChunk.markNeedsSaving();
            }

            BlockChunk blockChunk = archetypeChunk.getComponent(index, BlockChunk.getComponentType());
            if (blockChunk != null) {
               // The cached column packet is dropped so that later sends carry the new heights.
               blockChunk.invalidateColumnPacket();
            }

            // Lighting invalidation is deferred through the command buffer rather than done inside
            // this possibly parallel tick. The column coordinates are copied into locals for the
            // lambda.
            TreeHeightmap.SectionSpan installTopMoves = heightmapColumn.drainInstallTopMoves();
            if (installTopMoves != null) {
               int chunkX = heightmapColumn.getColumnX();
               int chunkZ = heightmapColumn.getColumnZ();
               commandBuffer.run(s -> world.getChunkLighting()
                  .invalidateLightForTopMove(
                     parentChunkGrid,
                     chunkX,
                     chunkZ,
                     installTopMoves.fromSection(),
                     installTopMoves.toSection(),
                     installTopMoves.toOrFromEmpty()
                  ));
            }

            Collection<PlayerRef> players = world.getPlayerRefs();
            if (!players.isEmpty()) {
               long chunkIndex = ChunkUtil.indexChunk(heightmapColumn.getColumnX(), heightmapColumn.getColumnZ());
               int cardinality = changes.cardinality();
               // Many changes: send the whole column heightmap instead of individual updates
               if (cardinality >= 512) {
                  // This branch iterates a snapshot of the player collection.
                  ObjectArrayList<PlayerRef> playersCopy = new ObjectArrayList<>(players);
                  SetChunkHeightmap p = new SetChunkHeightmap(
                     chunkGridNetworkId, heightmapColumn.getColumnX(), heightmapColumn.getColumnZ(), heightmapColumn.serializeToInts()
                  );

                  for (PlayerRef player : playersCopy) {
                     Ref<EntityStore> ref = player.getReference();
                     if (ref != null) {
                        ChunkTracker tracker = player.getChunkTracker();
                        // Players without an entity reference, or without this chunk loaded on
                        // this grid, are skipped.
                        if (tracker.isLoaded(parentChunkGrid, chunkIndex)) {
                           player.getPacketHandler().writeNoCache(p);
                        }
                     }
                  }
               } else if (cardinality == 1) {
                  // In the single-change case the column bit index is turned into world block
                  // coordinates by adding the chunk's minimum block, and the packet carries those
                  // coordinates.
                  int change = changes.nextSetBit(0);
                  int x = ChunkUtil.minBlock(heightmapColumn.getColumnX()) + ChunkUtil.xFromColumn(change);
                  int z = ChunkUtil.minBlock(heightmapColumn.getColumnZ()) + ChunkUtil.zFromColumn(change);
                  int height = heightmapColumn.getHeight(x, z);
                  ServerSetHeight packet = new ServerSetHeight(chunkGridNetworkId, x, z, height);

                  for (PlayerRef player : players) {
                     Ref<EntityStore> ref = player.getReference();
                     if (ref != null) {
                        ChunkTracker tracker = player.getChunkTracker();
                        if (tracker.isLoaded(parentChunkGrid, chunkIndex)) {
                           player.getPacketHandler().writeNoCache(packet);
                        }
                     }
                  }
               } else {
                  // This branch handles 2 to 511 changes. Each command holds the in-chunk column
                  // index as a short plus its height, and the packet carries the chunk coordinates
                  // once.
                  SetHeightCmd[] cmds = new SetHeightCmd[cardinality];
                  int offset = changes.nextSetBit(0);

                  // i only advances on set bits, and the loop visits exactly cardinality bits, so
                  // every slot of cmds is filled in ascending index order.
                  for (int i = 0; offset != -1; offset = changes.nextSetBit(offset + 1)) {
                     int ox = ChunkUtil.xFromColumn(offset);
                     int oz = ChunkUtil.zFromColumn(offset);
                     int height = heightmapColumn.getHeight(ox, oz);
                     cmds[i++] = new SetHeightCmd((short)offset, height);
                  }

                  ServerSetHeights packet = new ServerSetHeights(
                     chunkGridNetworkId, heightmapColumn.getColumnX(), heightmapColumn.getColumnZ(), cmds
                  );

                  for (PlayerRef player : players) {
                     Ref<EntityStore> ref = player.getReference();
                     if (ref != null) {
                        ChunkTracker tracker = player.getChunkTracker();
                        if (tracker.isLoaded(parentChunkGrid, chunkIndex)) {
                           player.getPacketHandler().writeNoCache(packet);
                        }
                     }
                  }
               }
            }
         }
      }

      @Nonnull
      @Override
      public Query<ChunkStore> getQuery() {
         return QUERY;
      }

      @Nonnull
      @Override
      public Set<Dependency<ChunkStore>> getDependencies() {
         return RootDependency.lastSet();
      }
   }
}
