package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.function.consumer.TriIntConsumer;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.TreeHeightmap;

import it.unimi.dsi.fastutil.longs.LongList;

import java.io.Closeable;
import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntConsumer;

import javax.annotation.Nonnull;

/**
 * Loads persisted chunk data.
 */
public interface IChunkLoader extends Closeable {

   /**
    * Asynchronously loads the chunk holder for {@code (x, z)}.
    */
   @Nonnull
   CompletableFuture<Holder<ChunkStore>> loadHolder(int x, int z);

   /**
    * Unlike loadHolder this is synchronous, and reading the index list can fail with an
    * IOException the caller must handle.
    */
   @Nonnull
   LongList getIndexes() throws IOException;

   /** Vertically segmented extension: loads chunk sections. */
   public interface Cubic extends IChunkLoader {

      /**
       * Asynchronously loads the section holder for {@code (x, y, z)}.
       */
      CompletableFuture<Holder<ChunkStore>> loadSectionHolder(int x, int y, int z);

      /**
       * Walks every stored section.
       */
      void forEachSection(@Nonnull TriIntConsumer action) throws IOException;

      /**
       * Walks the stored sections in one column.
       */
      void forEachSectionY(int sectionX, int sectionZ, @Nonnull IntConsumer action) throws IOException;

      /**
       * Number of stored rows that could not be read. Zero by default.
       */
      default long getUnreadableRowCount() {
         // Loaders that do not override this report no unreadable rows.
         return 0L;
      }

      /**
       * Resolves the column aggregates for {@code (chunkX, chunkZ)} into {@code surface}.
       */
      CompletableFuture<Void> resolveTreeHeightmapColumns(@Nonnull ChunkGrid chunks,
         int chunkX,
         int chunkZ,
         TreeHeightmap surface);
   }
}
