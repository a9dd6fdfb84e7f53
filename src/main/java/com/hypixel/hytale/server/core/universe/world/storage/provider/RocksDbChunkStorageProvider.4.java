package com.hypixel.hytale.server.core.universe.world.storage.provider;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.lib.rocksdb.RocksDbNative;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.metrics.BucketedOpStats;
import com.hypixel.hytale.metrics.MetricProvider;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.TreeHeightmap;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkLoader;
import com.hypixel.hytale.server.core.util.BsonUtil;
import com.hypixel.hytale.server.core.util.io.MemorySegmentUtil;
import com.hypixel.hytale.sneakythrow.SneakyThrow;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;

public class RocksDbChunkStorageProvider implements IChunkStorageProvider<RocksDbChunkStorageProvider.RocksDbResource> {
   @Nonnull
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   /**
    * 29 bytes, one more than the longest key read below (28-byte entity_members keys, 14-byte
    * block_components keys). It sizes the iterate upper bound for one section.
    */
   static final int SECTION_END_KEY_BYTES = Math.max(14, 28) + 1;

   public static class RocksDbException extends RuntimeException {
      public RocksDbException(@Nonnull String message) {
         super(message);
      }

      public RocksDbException(@Nonnull String message, @Nullable Throwable cause) {
         super(message, cause);
      }

      /**
       * Relies on the message text starting with RocksDB's status string for a full disk.
       */
      public boolean isNoSpace() {
         return this.getMessage().startsWith("IO error: No space left on device");
      }
   }

   /**
    * Per-thread buffers reused by every point lookup on that thread. A lookup must be done with
    * its values before the same thread starts another.
    */
   private static final ThreadLocal<RocksDbChunkStorageProvider.Scratch> SCRATCH = ThreadLocal.withInitial(RocksDbChunkStorageProvider.Scratch::new);

   public static class Loader implements IChunkLoader, IChunkLoader.Cubic, MetricProvider {
      private final RocksDbChunkStorageProvider.RocksDbResource db;
      private final AtomicLong loadFailureCount = new AtomicLong();
      private final AtomicLong totalBytesLoaded = new AtomicLong();
      private final AtomicLong unreadableRowCount = new AtomicLong();
      private final BucketedOpStats readStats = new BucketedOpStats();

      /**
       * Lists the entity UUIDs stored as keys under one section. Each key is a 12-byte prefix (sx,
       * sz, sy as big-endian ints, in that order) plus the UUID's two longs, 28 bytes in all. A
       * section with no rows gives an empty list.
       */
      @Nonnull
      List<UUID> readEntityMembers(int sx, int sy, int sz) {
         MemorySegment readOptions = RocksDbNative.readoptionsCreate();

         try (Arena arena = Arena.ofConfined()) {
            MemorySegment upper = arena.allocate(RocksDbChunkStorageProvider.SECTION_END_KEY_BYTES);
            RocksDbChunkStorageProvider.putSectionEndKey(upper, 0L, sx, sy, sz);
            RocksDbNative.readoptionsSetIterateUpperBound(readOptions, upper, RocksDbChunkStorageProvider.SECTION_END_KEY_BYTES);
            MemorySegment seekKey = arena.allocate(12L);
            MemorySegment lenSlot = arena.allocate(RocksDbNative.C_SIZE_T);
            MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
            MemorySegment iter = RocksDbNative.createIteratorCf(this.db.db, readOptions, this.db.entityMemberColumn);

            try {
               int corruptKeys = 0;

               ObjectArrayList<UUID> members = new ObjectArrayList<>();
               RocksDbChunkStorageProvider.putSectionKey(seekKey, 0L, sx, sy, sz);
               // Seeking to the bare 12-byte prefix positions the iterator at the first key at or
               // after it.
               RocksDbNative.iterSeek(iter, seekKey, 12L);

               for (; RocksDbNative.iterValid(iter); RocksDbNative.iterNext(iter)) {
                  MemorySegment keyPtr = RocksDbNative.iterKey(iter, lenSlot);
                  long keyLen = RocksDbNative.getSizeT(lenSlot, 0L);

                  // Too short to hold the section prefix
                  if (keyLen < 12L) {
                     break;
                  }

                  MemorySegment key = keyPtr.reinterpret(keyLen);
                  // A key from another section ends the scan instead of being read as a member.
                  if (key.get(MemorySegmentUtil.INT_BE, 0L) != sx || key.get(MemorySegmentUtil.INT_BE, 4L) != sz || key.get(MemorySegmentUtil.INT_BE, 8L) != sy) {
                     break;
                  }

                  if (keyLen != 28L) {
                     corruptKeys++;
                  } else {
                     // At most 65536 members are returned. Rows past the cap are dropped with a
                     // warning, not an error.
                     if (members.size() >= 65536L) {
                        RocksDbChunkStorageProvider.LOGGER
                           .at(Level.WARNING)
                           .log("Skipping entity_members rows at section (%d, %d, %d) past the %d entity cap", sx, sy, sz, 65536L);
                        break;
                     }

                     members.add(new UUID(key.get(MemorySegmentUtil.LONG_BE, 12L), key.get(MemorySegmentUtil.LONG_BE, 20L)));
                  }
               }

               if (corruptKeys > 0) {
                  RocksDbChunkStorageProvider.LOGGER
                     .at(Level.WARNING)
                     .log("Skipped %d corrupted entity_members keys at section (%d, %d, %d), expected %d bytes each", corruptKeys, sx, sy, sz, 28);
                  this.unreadableRowCount.getAndAdd(corruptKeys);
               }

               // An iterator can stop being valid because of an error, so the status is checked
               // after the loop. checkError throws on failure.
               RocksDbNative.iterGetError(iter, errPtr);
               RocksDbChunkStorageProvider.checkError(errPtr);
               return members;
            } finally {
               // The iterator is destroyed before the arena closes, while the upper-bound buffer
               // is still allocated.
               RocksDbNative.iterDestroy(iter);
            }
         } finally {
            RocksDbNative.readoptionsDestroy(readOptions);
         }
      }

      /**
       * Decodes packed 16-byte UUIDs, so 48 bytes give 3 UUIDs. Returns null with a warning when
       * the length is not a multiple of 16 or holds more than 65536 entries. The cap is checked
       * before the cast to int.
       */
      @Nullable
      static List<UUID> decodeLegacyEntityList(@Nonnull MemorySegment value, long len, int sx, int sy, int sz) {
         if (len % 16L != 0L) {
            RocksDbChunkStorageProvider.LOGGER
               .at(Level.WARNING)
               .log("Skipping corrupted entity_sections row at section (%d, %d, %d): %d bytes (expected multiple of %d)", sx, sy, sz, len, 16);
            return null;
         } else if (len / 16L > 65536L) {
            RocksDbChunkStorageProvider.LOGGER
               .at(Level.WARNING)
               .log("Skipping corrupted entity_sections row at section (%d, %d, %d): %d entities exceeds the %d cap", sx, sy, sz, len / 16L, 65536L);
            return null;
         } else {
            int count = (int)(len / 16L);
            ObjectArrayList<UUID> uuids = new ObjectArrayList<>(count);

            for (int idx = 0; idx < count; idx++) {
               long offset = idx * 16L;
               uuids.add(new UUID(value.get(MemorySegmentUtil.LONG_BE, offset), value.get(MemorySegmentUtil.LONG_BE, offset + 8L)));
            }

            return uuids;
         }
      }

      /**
       * Returns true, after flagging every embedded block holder for saving, only when the section
       * has a non-empty BlockComponentSection.
       */
      private static boolean markEmbeddedBlockComponentsForRewrite(@Nonnull Holder<ChunkStore> sectionHolder) {
         BlockComponentSection blockComponentSection = sectionHolder.getComponent(BlockComponentSection.getComponentType());
         if (blockComponentSection != null && !blockComponentSection.getBlockHolders().isEmpty()) {
            blockComponentSection.markAllBlocksNeedsSaving();
            return true;
         } else {
            return false;
         }
      }

      /**
       * Loads block-component rows for one section. Keys are the 12-byte section prefix plus a
       * big-endian short block index. The result counts rows with a well-formed key and in-range
       * index. It includes rows later skipped for a missing section, an oversized value or a
       * failed decode.
       */
      int loadBlockComponentRows(int sx, int sy, int sz, @Nullable Holder<ChunkStore> sectionHolder) {
         MemorySegment readOptions = RocksDbNative.readoptionsCreate();

         int result;
         try (Arena arena = Arena.ofConfined()) {
            MemorySegment upper = arena.allocate(RocksDbChunkStorageProvider.SECTION_END_KEY_BYTES);
            RocksDbChunkStorageProvider.putSectionEndKey(upper, 0L, sx, sy, sz);
            RocksDbNative.readoptionsSetIterateUpperBound(readOptions, upper, RocksDbChunkStorageProvider.SECTION_END_KEY_BYTES);
            MemorySegment seekKey = arena.allocate(12L);
            MemorySegment lenSlot = arena.allocate(RocksDbNative.C_SIZE_T);
            MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
            MemorySegment iter = RocksDbNative.createIteratorCf(this.db.db, readOptions, this.db.blockComponentColumn);

            try {
               int rows = 0;

               BlockComponentSection blockComponentSection = null;
               BlockSection blockSection = null;

               long rowBytes = 0L;
               boolean resolvedSection = false;
               RocksDbChunkStorageProvider.putSectionKey(seekKey, 0L, sx, sy, sz);
               RocksDbNative.iterSeek(iter, seekKey, 12L);

               while (RocksDbNative.iterValid(iter)) {
                  MemorySegment keyPtr = RocksDbNative.iterKey(iter, lenSlot);
                  long keyLen = RocksDbNative.getSizeT(lenSlot, 0L);

                  if (keyLen < 12L) {
                     break;
                  }

                  MemorySegment key = keyPtr.reinterpret(keyLen);
                  if (key.get(MemorySegmentUtil.INT_BE, 0L) != sx || key.get(MemorySegmentUtil.INT_BE, 4L) != sz || key.get(MemorySegmentUtil.INT_BE, 8L) != sy) {
                     break;
                  }

                  // Keys of the wrong length are skipped and counted as unreadable.
                  if (keyLen != 14L) {
                     RocksDbChunkStorageProvider.LOGGER
                        .at(Level.WARNING)
                        .log("Skipping corrupted block_components key at section (%d, %d, %d): %d bytes (expected %d)", sx, sy, sz, keyLen, 14);
                     this.unreadableRowCount.getAndIncrement();
                     // Every skip path must advance the iterator itself, or the loop spins on the
                     // same row.
                     RocksDbNative.iterNext(iter);
                     continue;
                  }

                  // The block index is stored as an unsigned short
                  int index = Short.toUnsignedInt(key.get(MemorySegmentUtil.SHORT_BE, 12L));
                  // 32768 indices cover a 32x32x32 section.
                  if (index >= 32768) {
                     RocksDbChunkStorageProvider.LOGGER
                        .at(Level.WARNING)
                        .log("Skipping block component row at section (%d, %d, %d): index %d out of range (max %d)", sx, sy, sz, index, 32767);
                     this.unreadableRowCount.getAndIncrement();
                     RocksDbNative.iterNext(iter);
                     continue;
                  }

                  // Rows are counted from the key alone, before the section components are resolved.
                  rows++;
                  // The BlockComponentSection is ensured only once a valid row exists, so sections
                  // without rows get no empty component.
                  if (!resolvedSection) {
                     resolvedSection = true;
                     if (sectionHolder != null) {
                        blockComponentSection = sectionHolder.ensureAndGetComponent(BlockComponentSection.getComponentType());
                        blockSection = sectionHolder.getComponent(BlockSection.getComponentType());
                     }
                  }

                  // With a null sectionHolder every valid row lands here and is counted as
                  // unreadable.
                  if (blockComponentSection == null) {
                     RocksDbChunkStorageProvider.LOGGER
                        .at(Level.WARNING)
                        .log(
                           "Skipping block component row at section (%d, %d, %d) index %d: no section payload",
                           sx,
                           sy,
                           sz,
                           index
                        );
                     this.unreadableRowCount.getAndIncrement();
                     RocksDbNative.iterNext(iter);
                     continue;
                  }

                  MemorySegment valuePtr = RocksDbNative.iterValue(iter, lenSlot);
                  long valueLen = RocksDbNative.getSizeT(lenSlot, 0L);

                  // Cap the value size before viewing it.
                  if (valueLen > 268435456L) {
                     RocksDbChunkStorageProvider.LOGGER
                        .at(Level.WARNING)
                        .log(
                           "Skipping oversized block component row at section (%d, %d, %d) index %d: %d bytes (max %d)",
                           sx,
                           sy,
                           sz,
                           index,
                           valueLen,
                           268435456L
                        );
                     this.unreadableRowCount.getAndIncrement();
                     RocksDbNative.iterNext(iter);
                     continue;
                  }

                  // Bytes are counted before decoding, so rows that fail to deserialize still add
                  // to the total.
                  rowBytes += valueLen;
                  Holder<ChunkStore> blockHolder = null;

                  try {
                     BsonDocument document = BsonUtil.readFromBuffer(valuePtr.reinterpret(valueLen).asByteBuffer());
                     if (document != null) {
                        blockHolder = ChunkStore.REGISTRY.deserialize(document);
                     }
                  } catch (Exception e) {
                     RocksDbChunkStorageProvider.LOGGER
                        .at(Level.WARNING)
                        .withCause(e)
                        .log("Skipping corrupted block component row at section (%d, %d, %d) index %d", sx, sy, sz, index);
                  }

                  // A decode exception was already logged above. This path logs again but counts
                  // the row only once.
                  if (blockHolder == null) {
                     RocksDbChunkStorageProvider.LOGGER
                        .at(Level.WARNING)
                        .log(
                           "Skipping block component row at section (%d, %d, %d) index %d: payload failed to deserialize",
                           sx,
                           sy,
                           sz,
                           index
                        );
                     this.unreadableRowCount.getAndIncrement();
                     RocksDbNative.iterNext(iter);
                  } else {
                     // A component row over an air block is orphaned: remove its holder and tombstone the block.
                     if (blockSection != null
                        && blockSection.get(ChunkUtil.xFromIndex(index), ChunkUtil.yFromIndex(index), ChunkUtil.zFromIndex(index)) == 0) {
                        RocksDbChunkStorageProvider.LOGGER
                           .at(Level.WARNING)
                           .log("Dropping orphaned block component row at section (%d, %d, %d) index %d: block is air", sx, sy, sz, index);
                        blockComponentSection.removeBlockHolder((short)index);
                        blockComponentSection.tombstoneBlock((short)index);
                     } else {
                        blockComponentSection.loadBlockHolder((short)index, blockHolder);
                     }

                     RocksDbNative.iterNext(iter);
                  }
               }

               RocksDbNative.iterGetError(iter, errPtr);
               RocksDbChunkStorageProvider.checkError(errPtr);
               // Added only after the iterator status passes. A thrown error leaves the byte total
               // untouched.
               this.totalBytesLoaded.getAndAdd(rowBytes);
               result = rows;
            } finally {
               RocksDbNative.iterDestroy(iter);
            }
         } finally {
            RocksDbNative.readoptionsDestroy(readOptions);
         }

         return result;
      }

      /**
       * Point lookup of one heightmap leaf keyed by (sx, sz, slabY). A missing row returns null
       * without a warning. A present row must be 769 bytes with a leading byte of 1, the other 768
       * bytes being 96 big-endian longs. Anything else is logged and returns null.
       */
      @Nullable
      long[] fetchHeightmapLeaf(int sx, int slabY, int sz) {
         RocksDbChunkStorageProvider.Scratch scratch = SCRATCH.get();
         scratch.ensureArrays(1);
         MemorySegment keys = scratch.keys(12);
         RocksDbChunkStorageProvider.putHeightmapLeafKey(keys, 0L, sx, sz, slabY);
         scratch.cfPtrs.setAtIndex(RocksDbNative.C_POINTER, 0L, this.db.heightmapNodeColumn);
         scratch.keyPtrs.setAtIndex(RocksDbNative.C_POINTER, 0L, keys.asSlice(0L, 12L));
         RocksDbChunkStorageProvider.setKeyLen(scratch, 0, 12L);
         long readStart = System.nanoTime();

         try {
            RocksDbChunkStorageProvider.multiGet(this.db.db, this.db.readOptions, scratch, 1);
         } catch (RocksDbChunkStorageProvider.RocksDbException e) {
            // Only failures of the read itself are counted here, not rows rejected afterwards.
            this.loadFailureCount.getAndIncrement();
            throw e;
         }

         long readEnd = System.nanoTime();

         long[] result;
         try {
            MemorySegment ptr = scratch.valuePtrs.getAtIndex(RocksDbNative.C_POINTER, 0L);
            if (ptr.equals(MemorySegment.NULL)) {
               return null;
            }

            long len = RocksDbChunkStorageProvider.valueLen(scratch, 0);
            MemorySegment value = ptr.reinterpret(len);
            if (len == 769L && value.get(ValueLayout.JAVA_BYTE, 0L) == 1) {
               // toArray copies into a heap array, which is needed because the finally block frees
               // the native value before the caller uses it.
               long[] packed = value.asSlice(1L).toArray(MemorySegmentUtil.LONG_BE);
               this.totalBytesLoaded.getAndAdd(len);
               this.readStats.record(readEnd - readStart, len);
               return packed;
            }

            RocksDbChunkStorageProvider.LOGGER
               .at(Level.WARNING)
               .log("Skipping corrupted heightmap_nodes leaf (%d, %d, %d): %d bytes (expected %d)", sx, slabY, sz, len, 769);
            result = null;
         } finally {
            // Runs on every exit, including the early returns, so the value buffer is always
            // released.
            RocksDbChunkStorageProvider.freeValues(scratch, 1);
         }

         return result;
      }

      /**
       * Same lookup for an internal node keyed by (sx, sz, depth, prefix), 13 bytes. A null from
       * parseInternalRow marks the row as corrupt, while a missing row returns null silently.
       */
      @Nullable
      private TreeHeightmap.InternalData fetchHeightmapInternal(int sx, int sz, int depth, int prefix) {
         RocksDbChunkStorageProvider.Scratch scratch = SCRATCH.get();
         scratch.ensureArrays(1);
         MemorySegment keys = scratch.keys(13);
         RocksDbChunkStorageProvider.putHeightmapInternalKey(keys, 0L, sx, sz, depth, prefix);
         scratch.cfPtrs.setAtIndex(RocksDbNative.C_POINTER, 0L, this.db.heightmapInternalColumn);
         scratch.keyPtrs.setAtIndex(RocksDbNative.C_POINTER, 0L, keys.asSlice(0L, 13L));
         RocksDbChunkStorageProvider.setKeyLen(scratch, 0, 13L);
         long readStart = System.nanoTime();

         try {
            RocksDbChunkStorageProvider.multiGet(this.db.db, this.db.readOptions, scratch, 1);
         } catch (RocksDbChunkStorageProvider.RocksDbException e) {
            this.loadFailureCount.getAndIncrement();
            throw e;
         }

         long readEnd = System.nanoTime();

         TreeHeightmap.InternalData result;
         try {
            MemorySegment ptr = scratch.valuePtrs.getAtIndex(RocksDbNative.C_POINTER, 0L);
            if (!ptr.equals(MemorySegment.NULL)) {
               long len = RocksDbChunkStorageProvider.valueLen(scratch, 0);
               TreeHeightmap.InternalData data = RocksDbChunkStorageProvider.parseInternalRow(ptr.reinterpret(len), len, depth, prefix);
               if (data == null) {
                  RocksDbChunkStorageProvider.LOGGER
                     .at(Level.WARNING)
                     .log("Skipping corrupted heightmap_internals (%d, %d) depth %d prefix %d: %d bytes", sx, sz, depth, prefix, len);
                  return null;
               }

               this.totalBytesLoaded.getAndAdd(len);
               this.readStats.record(readEnd - readStart, len);
               return data;
            }

            result = null;
         } finally {
            RocksDbChunkStorageProvider.freeValues(scratch, 1);
         }

         return result;
      }

      /**
       * Resolves pending heightmap columns on the database's IO executor. Any failure that
       * escapes, including one from runIo itself, aborts the resolve so it is not left open.
       */
      @Override
      public CompletableFuture<Void> resolveTreeHeightmapColumns(@Nonnull ChunkGrid chunkGrid, int x, int z, TreeHeightmap heightmap) {
         return this.db
            .runIo(
               SneakyThrow.sneakyRunnable(
                  () -> {
                     TreeHeightmap.NodeLoader loader = new TreeHeightmap.NodeLoader() {
                        @Override
                        public TreeHeightmap.InternalData fetchInternal(int depth, int prefix) {
                           return Loader.this.fetchHeightmapInternal(x, z, depth, prefix);
                        }

                        @Override
                        public long[] fetchLeaf(int slabY) {
                           return Loader.this.fetchHeightmapLeaf(x, slabY, z);
                        }
                     };

                     // Keep resolving while passes complete; after three failed passes give up and abort the resolve.
                     int attempts = 0;

                     // By short-circuit the counter advances only on a failed pass. Successful
                     // passes repeat until the pending set drains. Three failed passes in total,
                     // not necessarily in a row, end the loop.
                     while (this.tryResolvePass(chunkGrid, x, z, heightmap, loader) || ++attempts < 3) {
                        if (heightmap.endResolveIfDrained()) {
                           return;
                        }
                     }

                     RocksDbChunkStorageProvider.LOGGER
                        .at(Level.WARNING)
                        .log(
                           "Giving up on heightmap resolves for (%d, %d) after %d failed passes; %d columns keep conservative tops until the next edit or load re-dispatches",
                           x,
                           z,
                           attempts,
                           heightmap.pendingResolveCount()
                        );
                     heightmap.abortResolve();
                  }
               )
            )
            .whenComplete((v, t) -> {
               if (t != null) {
                  heightmap.abortResolve();
               }
            });
      }

      /**
       * One pass over the drained pending columns. Returns false if a column threw. The lighting
       * range is still invalidated for columns that changed before the failure.
       */
      private boolean tryResolvePass(
         @Nonnull ChunkGrid chunkGrid, int x, int z, @Nonnull TreeHeightmap heightmap, @Nonnull TreeHeightmap.NodeLoader loader
      ) {
         int minSection = Integer.MAX_VALUE;
         int maxSection = Integer.MIN_VALUE;
         boolean fromEmpty = false;
         boolean completed = true;
         int[] columns = heightmap.drainPendingResolves();

         int columnIndex = 0;
         try {
            for (; columnIndex < columns.length; columnIndex++) {
               int column = columns[columnIndex];
               // A column packs hx in bits 0-4 and hz in bits 5-9, so column 37 gives hx 5, hz 1.
               int hx = column & 31;
               int hz = column >> 5 & 31;
               int oldTop = heightmap.getHeight(hx, hz);
               int newTop = heightmap.resolveColumn(hx, hz, loader);
               if (oldTop != newTop) {
                  // Integer.MIN_VALUE marks a column with no top. Gaining or losing a top sets
                  // fromEmpty.
                  if (oldTop == Integer.MIN_VALUE || newTop == Integer.MIN_VALUE) {
                     fromEmpty = true;
                  }

                  if (oldTop != Integer.MIN_VALUE) {
                     // Shifting by 5 maps a height to its 32-block section and floors negatives:
                     // top 70 is section 2, top -1 is section -1.
                     minSection = Math.min(minSection, oldTop >> 5);
                     maxSection = Math.max(maxSection, oldTop >> 5);
                  }

                  if (newTop != Integer.MIN_VALUE) {
                     minSection = Math.min(minSection, newTop >> 5);
                     maxSection = Math.max(maxSection, newTop >> 5);
                  }
               }
            }
         } catch (Throwable t) {
            // Re-flag the columns that were not resolved so a later pass retries them.
            heightmap.markPendingResolves(columns, columnIndex);
            RocksDbChunkStorageProvider.LOGGER
               .at(Level.SEVERE)
               .withCause(t)
               .log(
                  "Failed to resolve heightmap columns for (%d, %d); re-flagged %d of %d for retry",
                  x,
                  z,
                  columns.length - columnIndex,
                  columns.length
               );
            completed = false;
         }

         if (minSection <= maxSection) {
            // Effectively final copies for the lambda. The range passed runs from minSection to
            // maxSection + 1.
            int boundedFrom = minSection;
            int to = maxSection + 1;
            boolean extendToResident = fromEmpty;
            World world = chunkGrid.getWorld();
            // World is the executor here, so the lighting invalidation runs there rather than on
            // this IO task.
            CompletableFuture.runAsync(() -> world.getChunkLighting().invalidateLightForTopMove(chunkGrid, x, z, boundedFrom, to, extendToResident), world);
         }

         return completed;
      }

   }
}
