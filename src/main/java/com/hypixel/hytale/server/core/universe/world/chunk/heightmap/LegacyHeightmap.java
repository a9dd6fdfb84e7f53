/*
 * Stores a 32×32 grid of column top heights in a ShortBytePalette. The value -32768 marks a column
 * with no top and is read back as Integer.MIN_VALUE, and valid tops lie in 0..319 across sections
 * 0..9. A StampedLock guards the palette and the dirty-column bits: reads try an optimistic stamp
 * and fall back to a read lock, and writes take the write lock. onBlockChanged updates one column
 * incrementally, walking down through sections from a SectionFetcher when the top turns
 * transparent. onSectionGenerated and rebuild scan whole sections. Every write marks its column in
 * a dirty set, which getAndClearChangedColumns hands out by swapping two BitSets.
 */
package com.hypixel.hytale.server.core.universe.world.chunk.heightmap;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.Opacity;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.palette.ShortBytePalette;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.lang.foreign.MemorySegment;
import java.util.BitSet;
import java.util.concurrent.locks.StampedLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class LegacyHeightmap implements IHeightmap {
   /**
    * Palette value for a column with no top; getHeightUnlocked maps it to Integer.MIN_VALUE.
    */
   private static final short NULL_KEY = -32768;
   /**
    * Encodes the palette bytes under "Height"; decoding fills the palette of an instance made by
    * the private constructor.
    */
   public static final BuilderCodec<LegacyHeightmap> CODEC = BuilderCodec.builder(
         LegacyHeightmap.class, () -> new LegacyHeightmap((Void)null)
      )
      .append(new KeyedCodec<>("Height", Codec.BYTE_ARRAY), (o, v) -> o.height.deserialize(MemorySegment.ofArray(v), 0), o -> o.height.serialize())
      .addValidator(Validators.nonNull())
      .add()
      .build();
   private final StampedLock lock = new StampedLock();
   private final ShortBytePalette height;
   /**
    * The two sets alternate. A set returned by getAndClearChangedColumns is cleared and reused on
    * the next call, so the caller must finish with it before calling again.
    */
   private BitSet dirtyColumns = new BitSet(1024);
   private BitSet dirtyColumnsSwap = new BitSet(1024);

   public LegacyHeightmap() {
      this.height = new ShortBytePalette((short)-32768);
   }

   private LegacyHeightmap(@Nullable Void unused) {
      this.height = new ShortBytePalette((short)-32768);
   }

   public LegacyHeightmap(@Nonnull ShortBytePalette height) {
      this.height = height;
   }

   @Override
   public int getHeight(int x, int z) {
      // If a writer held or took the lock during the unlocked read, validate fails (a zero stamp
      // never validates), and the height is reread under a read lock.
      long stamp = this.lock.tryOptimisticRead();
      int h = this.getHeightUnlocked(x, z);
      if (!this.lock.validate(stamp)) {
         stamp = this.lock.readLock();

         try {
            return this.getHeightUnlocked(x, z);
         } finally {
            this.lock.unlockRead(stamp);
         }
      }

      return h;
   }

   @Override
   public void importFrom(@Nonnull IHeightmap other) {
      long stamp = this.lock.writeLock();

      try {
         for (int z = 0; z < 32; z++) {
            for (int x = 0; x < 32; x++) {
               int h = other.getHeight(x, z);
               short outH = (short)h;
               // Tops below the legacy range are dropped, tops above it are clamped
               if (h == Integer.MIN_VALUE || h < 0) {
                  outH = -32768;
               } else if (h >= 320) {
                  outH = 319;
               }

               this.height.set(x, z, outH);
            }
         }

         // Every one of the 1024 columns is marked dirty, even those whose value did not change.
         this.dirtyColumns.set(0, 1024);
      } finally {
         this.lock.unlockWrite(stamp);
      }
   }

   @Override
   public int[] serializeToInts() {
      // Heights are laid out row-major as z*32+x, with empty columns as Integer.MIN_VALUE.
      int[] result = new int[1024];
      long stamp = this.lock.readLock();

      try {
         for (int z = 0; z < 32; z++) {
            for (int x = 0; x < 32; x++) {
               result[z * 32 + x] = this.getHeightUnlocked(x, z);
            }
         }
      } finally {
         this.lock.unlockRead(stamp);
      }

      return result;
   }

   @Override
   public BitSet getAndClearChangedColumns() {
      long stamp = this.lock.writeLock();

      try {
         // The previously returned set is cleared before it becomes the live dirty set.
         this.dirtyColumnsSwap.clear();
         BitSet filled = this.dirtyColumns;
         this.dirtyColumns = this.dirtyColumnsSwap;
         this.dirtyColumnsSwap = filled;
         return filled;
      } finally {
         this.lock.unlockWrite(stamp);
      }
   }

   private int getHeightUnlocked(int x, int z) {
      short h = this.height.get(x, z);
      if (h == -32768) {
         return Integer.MIN_VALUE;
      } else {
         return h;
      }
   }

   public <S, T> long onBlockChanged(
      @Nonnull S store, @Nonnull SectionFetcher<S, T> fetcher, int sx, int sy, int sz, @Nonnull T section, @Nonnull HeightmapColumn.GetOpacity<T> getOpacity, int x, int y, int z, @Nonnull Opacity opacity
   ) {
      // Changes outside 0..319 never move the top; the current height is returned as both the old
      // and the new top.
      if (y < 0 || y >= 320) {
         int unchanged = this.getHeight(x, z);
         return HeightmapColumn.packTops(unchanged, unchanged);
      } else {
         // Fast path: if the top is unaffected, no write lock is taken. A zero stamp means a
         // writer holds the lock, so that case goes straight to the write lock.
         long stamp = this.lock.tryOptimisticRead();
         if (stamp != 0L) {
            int currentHeight = this.getHeightUnlocked(x, z);
            if (this.lock.validate(stamp) && isTopUnaffected(currentHeight, y, opacity)) {
               return HeightmapColumn.packTops(currentHeight, currentHeight);
            }
         }

         stamp = this.lock.writeLock();

         try {
            int currentHeight = this.getHeightUnlocked(x, z);
            // The check is repeated under the write lock because the height may have changed since
            // the optimistic read.
            if (isTopUnaffected(currentHeight, y, opacity)) {
               return HeightmapColumn.packTops(currentHeight, currentHeight);
            }

            // The top block became transparent: search downwards for the new top
            if (y == currentHeight) {
               // The search starts one block below the old top. For example, if the top at 70
               // turns transparent, the scan begins at 69; if nothing opaque remains, the column
               // becomes empty.
               short newHeight = walkDown(store, fetcher, sx, sy, sz, section, getOpacity, x, y - 1, z);
               this.height.set(x, z, newHeight);
               this.dirtyColumns.set(ChunkUtil.indexColumn(x, z));
               return HeightmapColumn.packTops(currentHeight, newHeight == -32768 ? Integer.MIN_VALUE : (int)newHeight);
            }

            // Reaching here means y is above the current top and the block is not transparent, so
            // y becomes the new top. For example, a top of 64 with an opaque block placed at 80
            // returns packed (64, 80).
            this.dirtyColumns.set(ChunkUtil.indexColumn(x, z));
            this.height.set(x, z, (short)y);
            return HeightmapColumn.packTops(currentHeight, y);
         } finally {
            this.lock.unlockWrite(stamp);
         }
      }
   }

   /**
    * Scans from fromY's section down to section 0 and returns the first non-transparent y, or
    * -32768 if there is none. The caller's section is reused for its own index, and sections the
    * fetcher cannot supply are skipped as if transparent.
    */
   private static <S, T> short walkDown(
      @Nonnull S store,
      @Nonnull SectionFetcher<S, T> fetcher,
      int sx,
      int sy,
      int sz,
      @Nonnull T section,
      @Nonnull HeightmapColumn.GetOpacity<T> getOpacity,
      int x,
      int fromY,
      int z
   ) {
      int currentSy = ChunkUtil.chunkCoordinate(fromY);

      while (currentSy >= 0) {
         T current = currentSy == sy ? section : fetcher.fetch(store, sx, currentSy, sz);
         if (current != null) {
            int minY = ChunkUtil.minBlock(currentSy);
            int maxY = ChunkUtil.maxBlock(currentSy);
            // Only the first section starts below its top, at fromY; lower sections are scanned
            // from their maximum block.
            int searchFrom = Math.min(fromY, maxY);

            for (int y = searchFrom; y >= minY; y--) {
               Opacity op = getOpacity.get(current, x, y, z);
               if (op != Opacity.Transparent) {
                  return (short)y;
               }
            }
         }

         currentSy--;
      }

      return -32768;
   }

   /**
    * A change below the top never matters. At the top, it matters only if the block turns
    * transparent; above the top, only if the block is non-transparent. For example, with a top of
    * 64: y 50 gives true, a transparent block at y 64 gives false, and an opaque block at y 70
    * gives false.
    */
   private static boolean isTopUnaffected(int currentHeight, int y, @Nonnull Opacity opacity) {
      if (y < currentHeight) {
         return true;
      } else if (y == currentHeight) {
         return opacity != Opacity.Transparent;
      } else {
         return opacity == Opacity.Transparent;
      }
   }

   public <T> void onSectionGenerated(int sy, @Nonnull T section, @Nonnull HeightmapColumn.GetOpacity<T> getOpacity) {
      // Sections outside 0..9 cannot hold a legacy top and are ignored.
      if (sy < 0 || sy >= 10) {
         return;
      }

      long stamp = this.lock.writeLock();

      try {
         for (int z = 0; z < 32; z++) {
            for (int x = 0; x < 32; x++) {
               int h = this.getHeightUnlocked(x, z);
               // Columns whose top lies in a higher section keep it. Other columns take this
               // section's highest non-transparent block; a fully transparent column in this
               // section leaves the height as it is.
               int heightSection = ChunkUtil.chunkCoordinate(h);
               if (heightSection > sy) {
                  continue;
               }

               for (int y = 31; y >= 0; y--) {
                  Opacity op = getOpacity.get(section, x, y, z);
                  if (op != Opacity.Transparent) {
                     // For example, with 32-block sections, sy 2 and y 5 give a height of 69.
                     int newHeight = ChunkUtil.minBlock(sy) + y;
                     if (newHeight != h) {
                        this.height.set(x, z, (short)newHeight);
                        this.dirtyColumns.set(ChunkUtil.indexColumn(x, z));
                     }
                     break;
                  }
               }
            }
         }
      } finally {
         this.lock.unlockWrite(stamp);
      }
   }

   /**
    * Sections are fed bottom-up, because onSectionGenerated skips columns whose top is already
    * above the section. Higher sections therefore override lower ones, and importFrom then copies
    * the result and marks every column dirty.
    */
   public <S, T> void rebuild(@Nonnull S store, @Nonnull SectionFetcher<S, T> fetcher, int sx, int sz, @Nonnull HeightmapColumn.GetOpacity<T> getOpacity) {
      LegacyHeightmap rebuilt = new LegacyHeightmap();

      for (int sy = 0; sy < 10; sy++) {
         T section = fetcher.fetch(store, sx, sy, sz);
         if (section != null) {
            rebuilt.onSectionGenerated(sy, section, getOpacity);
         }
      }

      this.importFrom(rebuilt);
   }

   @Nonnull
   @Override
   public LegacyHeightmap clone() {
      // Only the heights are copied; the clone starts with no dirty columns.
      long stamp = this.lock.readLock();

      try {
         LegacyHeightmap heightmap = new LegacyHeightmap();
         heightmap.height.copyFrom(this.height);
         return heightmap;
      } finally {
         this.lock.unlockRead(stamp);
      }
   }

   @FunctionalInterface
   public interface SectionFetcher<S, T> {
      /**
       * Returns null when the grid has no section reference at these coordinates or the reference
       * is no longer valid.
       */
      SectionFetcher<ChunkGrid, BlockSection> FROM_CHUNK_GRID = (chunkGrid, x, y, z) -> {
         Ref<ChunkStore> section = chunkGrid.getChunkSectionReference(x, y, z);
         return section != null && section.isValid() ? (BlockSection)chunkGrid.getStore().getComponent(section, BlockSection.getComponentType()) : null;
      };
      // Falls back to section holders parked on the chunk column when the section is not resident
      SectionFetcher<ChunkGrid, BlockSection> FROM_CHUNK_GRID_OR_PARKED = (chunkGrid, x, y, z) -> {
         BlockSection resident = FROM_CHUNK_GRID.fetch(chunkGrid, x, y, z);
         if (resident != null) {
            return resident;
         } else {
            // The fallback looks the column up by chunk index and reads the BlockSection from the
            // parked holder at index y. It returns null when the column, its holder array or that
            // slot is absent, or when y is outside the array.
            Ref<ChunkStore> columnRef = chunkGrid.getChunkReference(ChunkUtil.indexChunk(x, z));
            if (columnRef != null && columnRef.isValid()) {
               ChunkColumn chunkColumn = chunkGrid.getStore().getComponent(columnRef, ChunkColumn.getComponentType());
               Holder<ChunkStore>[] parked = chunkColumn != null ? chunkColumn.getSectionHolders() : null;
               return parked != null && y >= 0 && y < parked.length && parked[y] != null
                  ? (BlockSection)parked[y].getComponent(BlockSection.getComponentType())
                  : null;
            } else {
               return null;
            }
         }
      };

      @Nullable
      T fetch(@Nonnull S store, int x, int y, int z);
   }
}
