/*
 * Serializes each player's world edits. addToQueue chains an edit onto that player's BuilderState,
 * whose tail future runs the edit's prefetch only after every earlier edit of the player has
 * finished. The action then runs on the world's thread. States are kept per player UUID and shared
 * by all their edits. floodFill is one such action, working directly on the chunk store, with
 * blockAt telling loaded, absent and unloaded sections apart.
 */
package com.hypixel.hytale.builtin.buildertools;

import com.hypixel.hytale.builtin.buildertools.commands.FloodFillCommand;
import com.hypixel.hytale.builtin.buildertools.commands.PrefabPreviewCommand;
import com.hypixel.hytale.builtin.buildertools.world.Prefetch;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.prefab.selection.mask.BlockPattern;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.BlockOperations;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * Builder tools: world edits for players, run one after another per player, each after the sections it touches are
 * loaded; and the {@code floodfill} and {@code prefabpreview} commands.
 */
public class BuilderToolsPlugin extends JavaPlugin {
   @Nonnull
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(BuilderToolsPlugin.class).depends(BlockModule.class, EntityModule.class).build();
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   /** The most one edit may load: 16 x 16 columns, 4096 sections. */
   @Nonnull
   private static final Prefetch.Budget PREFETCH_BUDGET = new Prefetch.Budget(256, 4096);
   /**
    * A concurrent map, because edits are queued and completed from different threads;
    * computeIfAbsent hands every caller for one UUID the same state.
    */
   private static final Map<UUID, BuilderToolsPlugin.BuilderState> STATES = new ConcurrentHashMap<>();

   public BuilderToolsPlugin(@Nonnull JavaPluginInit init) {
      super(init);
   }

   @Override
   protected void setup() {
      this.getCommandRegistry().registerCommand(new FloodFillCommand());
      this.getCommandRegistry().registerCommand(new PrefabPreviewCommand());
   }

   @Nonnull
   public static Prefetch.Budget prefetchBudget() {
      return PREFETCH_BUDGET;
   }

   @Nonnull
   public static BuilderToolsPlugin.BuilderState getState(@Nonnull PlayerRef playerRef) {
      return STATES.computeIfAbsent(playerRef.getUuid(), uuid -> new BuilderToolsPlugin.BuilderState());
   }

   /**
    * Queues an edit of the player's: after the player's earlier edits, the prefetch runs (waiting at most
    * timeoutMillis, 0 for no limit), then the action runs on the world's thread.
    */
   public static void addToQueue(
      @Nonnull Player player,
      @Nonnull PlayerRef playerRef,
      long timeoutMillis,
      @Nonnull BuilderToolsPlugin.PrefetchStep prefetch,
      @Nonnull BuilderToolsPlugin.EditAction action
   ) {
      BuilderToolsPlugin.BuilderState state = getState(playerRef);
      World world = player.getWorld();
      Ref<EntityStore> ref = playerRef.getReference();
      // The prefetch call sits inside the supplier, so it starts only when the player's earlier
      // edits are done, not when the edit is queued.
      state.enqueue(() -> prefetch.prefetch(state, world, timeoutMillis).thenRunAsync(() -> {
         // The player may have left while the edit waited, so the reference taken at queue time is
         // checked again.
         if (ref != null && ref.isValid()) {
            // world::execute puts the action on the world's thread, where the entity store is
            // used.
            action.run(ref, state, world.getEntityStore().getStore());
         }
      }, world::execute));
   }

   /**
    * Loads what an edit needs before it runs.
    */
   @FunctionalInterface
   public interface PrefetchStep {
      @Nonnull
      CompletableFuture<?> prefetch(@Nonnull BuilderToolsPlugin.BuilderState state, @Nonnull World world, long timeoutMillis);
   }

   /**
    * An edit, run on the world's thread.
    */
   @FunctionalInterface
   public interface EditAction {
      void run(@Nonnull Ref<EntityStore> ref, @Nonnull BuilderToolsPlugin.BuilderState state, @Nonnull ComponentAccessor<EntityStore> componentAccessor);
   }

   /**
    * One player's builder tools: the queue of their edits, and the edits themselves.
    */
   public static class BuilderState {
      @Nonnull
      private CompletableFuture<?> tail = CompletableFuture.completedFuture(null);
      @Nonnull
      private final AtomicInteger pending = new AtomicInteger();

      /**
       * Synchronized so two edits queued at once cannot both chain onto the same tail and lose one
       * link.
       */
      private synchronized void enqueue(@Nonnull Supplier<CompletableFuture<?>> edit) {
         this.pending.incrementAndGet();
         // handle turns a failed earlier edit into a normal completion, so one failure does not
         // stop later edits; thenCompose calls the supplier only then and waits for the future it
         // returns.
         this.tail = this.tail.handle((v, e) -> null).thenCompose(v -> edit.get()).whenComplete((v, e) -> {
            this.pending.decrementAndGet();
            if (e != null) {
               LOGGER.at(Level.WARNING).withCause(e).log("A builder tools edit failed");
            }
         });
      }

      /** Whether an edit of this player's is queued or running. */
      public boolean isBusy() {
         // True from enqueue until the edit's future completes.
         return this.pending.get() > 0;
      }

      @Nonnull
      public Prefetch.Budget prefetchBudget() {
         return PREFETCH_BUDGET;
      }

      /**
       * Replaces the block at (x, y, z) and every block of the same id connected to it through faces, within the
       * cube of the radius around it, with blocks of the pattern. Cells in unloaded sections stop the fill; air in a
       * section that its loaded column holds only as air is filled, creating the section. Returns the number of
       * blocks set.
       */
      public int floodFill(@Nonnull BlockPattern pattern, int radius, int x, int y, int z, @Nonnull ComponentAccessor<EntityStore> componentAccessor) {
         // The fill writes straight into the chunk store of the accessor's world.
         ChunkStore chunkStore = componentAccessor.getExternalData().getWorld().getChunkStore();
         // The block id to replace; it is -1 when the start's section is not loaded, and then
         // nothing is filled.
         int target = blockAt(chunkStore, x, y, z);
         // Cells are stored as numbers within a cube of this side: radius 1 gives side 3 and cells
         // 0 to 26, the start being (1 * 3 + 1) * 3 + 1 = 13.
         int side = 2 * radius + 1;
         LongOpenHashSet visited = new LongOpenHashSet();
         LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
         // Cells are numbered by their offset from the start, each axis shifted into 0 .. side - 1.
         long start = ((long)radius * side + radius) * side + radius;
         queue.enqueue(start);
         // The start is marked visited before the loop, so no neighbour queues it again.
         visited.add(start);
         int filled = 0;

         while (!queue.isEmpty()) {
            long cell = queue.dequeueLong();
            int dx = (int)(cell / ((long)side * side)) - radius;
            int dy = (int)(cell / side % side) - radius;
            // Decoding 13 with radius 1 gives 13 / 9 - 1 = 0, 13 / 3 % 3 - 1 = 0 and 13 % 3 - 1 =
            // 0, the start itself.
            int dz = (int)(cell % side) - radius;
            int bx = x + dx;
            int by = y + dy;
            int bz = z + dz;
            // A cell that does not hold the target id is skipped and its neighbours are not
            // queued, which keeps the fill to the connected region.
            Ref<ChunkStore> sectionRef = target < 0 || blockAt(chunkStore, bx, by, bz) != target ? null : chunkStore.getOrCreateSectionAtBlock(bx, by, bz);
            if (sectionRef == null || !sectionRef.isValid()) {
               continue;
            }

            // A fresh entry is drawn for each block, so a pattern with several entries mixes
            // blocks across the fill.
            BlockPattern.BlockEntry entry = pattern.nextBlock(ThreadLocalRandom.current());
            int blockId = BlockType.getAssetMap().getIndex(entry.blockTypeKey());
            BlockOperations.setBlock(chunkStore, sectionRef, bx, by, bz, blockId, BlockType.getAssetMap().getAsset(blockId), entry.rotation(), 0, 0);
            filled++;

            for (int[] step : new int[][]{{1, 0, 0}, {-1, 0, 0}, {0, 1, 0}, {0, -1, 0}, {0, 0, 1}, {0, 0, -1}}) {
               int nx = dx + step[0];
               int ny = dy + step[1];
               int nz = dz + step[2];
               // Neighbours outside the cube of the radius are dropped, so the fill never visits
               // more than side cubed cells.
               if (Math.abs(nx) <= radius && Math.abs(ny) <= radius && Math.abs(nz) <= radius) {
                  // With radius 1, the start's neighbour at (1, 0, 0) becomes (2 * 3 + 1) * 3 + 1
                  // = 22.
                  long next = ((long)(nx + radius) * side + (ny + radius)) * side + (nz + radius);
                  // add returns false for a cell already seen, so each cell is queued at most
                  // once.
                  if (visited.add(next)) {
                     queue.enqueue(next);
                  }
               }
            }
         }

         return filled;
      }

      /** The block id at the position, or -1 where the section is not loaded; a section marked absent is air. */
      private static int blockAt(@Nonnull ChunkStore chunkStore, int x, int y, int z) {
         Ref<ChunkStore> ref = chunkStore.getChunkSectionReferenceAtBlock(x, y, z);
         BlockSection section = ref != null && ref.isValid() ? chunkStore.getStore().getComponent(ref, BlockSection.getComponentType()) : null;
         // A loaded section gives its block id. With no loaded section, the result is -1 where the
         // store can contain a section at those chunk coordinates, and 0 where it cannot.
         return section != null
            ? section.get(x, y, z)
            : chunkStore.canContainSection(ChunkUtil.chunkCoordinate(x), ChunkUtil.chunkCoordinate(y), ChunkUtil.chunkCoordinate(z)) ? -1 : 0;
      }
   }
}
