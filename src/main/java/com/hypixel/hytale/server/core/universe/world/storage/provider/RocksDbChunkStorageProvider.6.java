package com.hypixel.hytale.server.core.universe.world.storage.provider;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.lib.rocksdb.RocksDbNative;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.metrics.BucketedOpStats;
import com.hypixel.hytale.metrics.MetricProvider;
import com.hypixel.hytale.server.core.entity.Dirty;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.TreeHeightmap;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EntitySection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkSaver;
import com.hypixel.hytale.sneakythrow.SneakyThrow;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ReferenceArrayList;
import it.unimi.dsi.fastutil.shorts.Short2ObjectMap;
import it.unimi.dsi.fastutil.shorts.ShortIterator;
import it.unimi.dsi.fastutil.shorts.ShortSet;
import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;

public class RocksDbChunkStorageProvider implements IChunkStorageProvider<RocksDbChunkStorageProvider.RocksDbResource> {
   @Nonnull
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   /**
    * Evaluates to 29 bytes. Used as the exclusive upper bound when scanning or deleting all rows
    * of one section.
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
       * Matches only on the message prefix RocksDB reports for a full disk; an exception built
       * with any other wording returns false.
       */
      public boolean isNoSpace() {
         return this.getMessage().startsWith("IO error: No space left on device");
      }
   }

   /**
    * Carries the section coordinates that entity rows are written under; they also appear in the
    * skip warning.
    */
   record EntityMemberRow(@Nonnull RocksDbChunkStorageProvider.RocksDbResource db, int x, int y, int z) {
   }

   /**
    * One scratch per thread, reused by every IO task on that thread. Its buffers and write batch
    * must not be handed to another thread or kept past the task that fetched them.
    */
   private static final ThreadLocal<RocksDbChunkStorageProvider.Scratch> SCRATCH = ThreadLocal.withInitial(RocksDbChunkStorageProvider.Scratch::new);

   public static class Saver implements IChunkSaver, IChunkSaver.Cubic, MetricProvider {
      final RocksDbChunkStorageProvider.RocksDbResource db;
      private final AtomicLong saveCount = new AtomicLong();
      private final AtomicLong saveFailureCount = new AtomicLong();
      private final AtomicLong totalBytesSaved = new AtomicLong();
      private final BucketedOpStats serializeStats = new BucketedOpStats();
      private final BucketedOpStats writeStats = new BucketedOpStats();

      @Nullable
      private static RocksDbChunkStorageProvider.BlockComponentsToSave snapshotBlockComponents(@Nonnull BlockComponentSection section) {
         ShortSet removed = section.takeRemovedBlocks();
         ShortSet dirty = section.takeDirtyBlocks();
         if (removed == null && dirty == null) {
            return null;
         } else {
            RocksDbChunkStorageProvider.BlockComponentsToSave snapshot = new RocksDbChunkStorageProvider.BlockComponentsToSave(section, dirty, removed, false);

            try {
               if (removed != null) {
                  snapshot.deletes.addAll(removed);
               }

               if (dirty != null) {
                  ComponentRegistry.Data<ChunkStore> chunkData = ChunkStore.REGISTRY.getData();
                  ShortIterator iterator = dirty.iterator();

                  while (iterator.hasNext()) {
                     short index = iterator.nextShort();
                     Ref<ChunkStore> reference = section.getBlockReference(index);
                     // A live reference is copied from its store; otherwise the detached holder
                     // kept in the section is cloned.
                     if (reference != null && reference.isValid()) {
                        Store<ChunkStore> store = reference.getStore();
                        if (store.getArchetype(reference).hasSerializableComponents(chunkData)) {
                           snapshot.putIndexes.add(index);
                           snapshot.putHolders.add(store.copySerializableEntity(reference));
                        } else {
                           // A dirty block with no serializable components becomes a delete, so
                           // its stale row is removed instead of left behind.
                           snapshot.deleteDirtyIndex(index);
                        }
                     } else {
                        Holder<ChunkStore> holder = section.getBlockHolder(index);
                        if (holder != null && holder.hasSerializableComponents(chunkData)) {
                           snapshot.putIndexes.add(index);
                           snapshot.putHolders.add(holder.cloneSerializable(chunkData));
                        } else {
                           snapshot.deleteDirtyIndex(index);
                        }
                     }
                  }
               }

               return snapshot;
            } catch (Throwable t) {
               // put the taken dirty/removed sets back so the next save retries them
               snapshot.restore();
               throw t;
            }
         }
      }

      /**
       * Stages rows into the batch in a fixed order: the whole-section delete (when replaceAll),
       * then the deletes, then the puts. A batch applies its operations in order, so a put for an
       * index also deleted earlier still wins. Returns the summed value bytes.
       */
      private int writeBlockComponentRows(
         @Nonnull RocksDbChunkStorageProvider.Scratch scratch,
         @Nonnull MemorySegment batch,
         @Nonnull MemorySegment column,
         int x,
         int y,
         int z,
         @Nonnull RocksDbChunkStorageProvider.BlockComponentsToSave rows
      ) {
         if (rows.replaceAll) {
            this.deleteSectionRows(batch, column, x, y, z);
         }

         // One 14-byte key buffer is reused for every row; each batch call copies the key bytes.
         MemorySegment keys = scratch.keys(14);

         for (int i = 0; i < rows.deletes.size(); i++) {
            RocksDbChunkStorageProvider.putBlockComponentKey(keys, 0L, x, y, z, rows.deletes.getShort(i));
            RocksDbNative.writebatchDeleteCf(batch, column, keys, 14L);
         }

         int totalBytes = 0;

         for (int i = 0; i < rows.putIndexes.size(); i++) {
            RocksDbChunkStorageProvider.putBlockComponentKey(keys, 0L, x, y, z, rows.putIndexes.getShort(i));
            BsonDocument document = ChunkStore.REGISTRY.serialize(rows.putHolders.get(i));
            // stageValue overwrites scratch.value each iteration, so the value must be staged into
            // the batch before the next document is serialized.
            int length = RocksDbChunkStorageProvider.stageValue(scratch, document);
            RocksDbNative.writebatchPutCf(batch, column, keys, 14L, scratch.value, length);
            totalBytes += length;
         }

         return totalBytes;
      }

      /**
       * Stages a delete for every key from the 12-byte section key up to the exclusive end key.
       * The iterator reads committed data, not this batch, so rows put earlier in the same batch
       * are not deleted. For that reason, callers stage this scan before their puts.
       */
      void deleteSectionRows(@Nonnull MemorySegment batch, @Nonnull MemorySegment column, int x, int y, int z) {
         MemorySegment readOptions = RocksDbNative.readoptionsCreate();

         try (Arena arena = Arena.ofConfined()) {
            MemorySegment start = arena.allocate(12L);
            RocksDbChunkStorageProvider.putSectionKey(start, 0L, x, y, z);
            MemorySegment end = arena.allocate(RocksDbChunkStorageProvider.SECTION_END_KEY_BYTES);
            RocksDbChunkStorageProvider.putSectionEndKey(end, 0L, x, y, z);
            // The end segment must stay allocated while the iterator lives. The arena closes only
            // after the iterator is destroyed in the inner finally.
            RocksDbNative.readoptionsSetIterateUpperBound(readOptions, end, RocksDbChunkStorageProvider.SECTION_END_KEY_BYTES);
            MemorySegment keyLen = arena.allocate(RocksDbNative.C_SIZE_T);
            MemorySegment iter = RocksDbNative.createIteratorCf(this.db.db, readOptions, column);

            try {
               RocksDbNative.iterSeek(iter, start, 12L);

               while (RocksDbNative.iterValid(iter)) {
                  MemorySegment key = RocksDbNative.iterKey(iter, keyLen);
                  RocksDbNative.writebatchDeleteCf(batch, column, key, RocksDbNative.getSizeT(keyLen, 0L));
                  RocksDbNative.iterNext(iter);
               }

               // iterValid turns false both at the end of the range and on a read error; this
               // check tells them apart.
               MemorySegment errPtr = arena.allocate(RocksDbNative.C_POINTER);
               RocksDbNative.iterGetError(iter, errPtr);
               RocksDbChunkStorageProvider.checkError(errPtr);
            } finally {
               RocksDbNative.iterDestroy(iter);
            }
         } finally {
            RocksDbNative.readoptionsDestroy(readOptions);
         }
      }

      @Override
      public CompletableFuture<Void> saveBlockComponentSection(
         int x,
         int y,
         int z,
         @Nonnull Store<ChunkStore> store,
         @Nonnull BlockComponentSection section,
         @Nullable Executor completionExecutor,
         @Nullable Runnable onIoComplete
      ) {
         RocksDbChunkStorageProvider.BlockComponentsToSave rows = null;
         // Stays false if snapshotting or runIo throws synchronously. The finally block then
         // returns the taken sets to the section.
         boolean dispatched = false;

         CompletableFuture<Void> future;
         try {
            rows = snapshotBlockComponents(section);
            if (rows == null) {
               future = CompletableFuture.completedFuture(null);
            } else {
               RocksDbChunkStorageProvider.BlockComponentsToSave toWrite = rows;
               future = this.db
                  .runIo(
                     SneakyThrow.sneakyRunnable(
                        () -> {
                           RocksDbChunkStorageProvider.Scratch scratch = RocksDbChunkStorageProvider.SCRATCH.get();
                           MemorySegment batch = scratch.writeBatch();
                           long serializeStart = System.nanoTime();

                           try {
                              int totalBytes = this.writeBlockComponentRows(scratch, batch, this.db.blockComponentColumn, x, y, z, toWrite);
                              long writeStart = System.nanoTime();
                              // The error pointer is cleared first so a stale error from an
                              // earlier call on this thread is not reported again.
                              RocksDbNative.write(this.db.db, this.db.writeOptions, batch, scratch.clearErrPtr());
                              this.db.checkWriteError(scratch.errPtr);
                              long writeEnd = System.nanoTime();
                              this.saveCount.getAndIncrement();
                              this.totalBytesSaved.getAndAdd(totalBytes);
                              // The "serialize" span also covers the range scan for replaceAll and
                              // the building of the batch, not only BSON encoding.
                              this.serializeStats.record(writeStart - serializeStart, totalBytes);
                              this.writeStats.record(writeEnd - writeStart, totalBytes);
                           } catch (RocksDbChunkStorageProvider.RocksDbException e) {
                              this.saveFailureCount.getAndIncrement();
                              throw e;
                           } finally {
                              // The per-thread batch is cleared on every path, so the next task on
                              // this thread starts with an empty batch.
                              RocksDbNative.writebatchClear(batch);
                           }
                        }
                     )
                  );
            }

            dispatched = true;
         } finally {
            if (!dispatched && rows != null) {
               rows.restore();
            }
         }

         // Runs on success and on failure, on whichever thread completes the write.
         if (onIoComplete != null) {
            future.whenComplete((v, t) -> onIoComplete.run());
         }

         if (rows == null) {
            return future;
         } else {
            RocksDbChunkStorageProvider.BlockComponentsToSave snapshot = rows;
            // On failure the snapshot's sets go back to the section so a later save retries them;
            // on success they stay consumed.
            BiConsumer<Void, Throwable> onComplete = (v, t) -> {
               if (t != null) {
                  snapshot.restore();
               }
            };
            if (completionExecutor != null) {
               return future.whenCompleteAsync(onComplete, completionExecutor);
            } else {
               return future.whenComplete(onComplete);
            }
         }
      }

      @Override
      @Nonnull
      public CompletableFuture<Void> saveChunkColumn(
         int x, int z, @Nonnull Store<ChunkStore> store, @Nonnull Ref<ChunkStore> ref, @Nullable Executor completionExecutor, @Nullable Runnable onIoComplete
      ) {
         // Dirty heightmap nodes are drained up front. After the write they are either committed
         // and the tree pruned (success) or restored (failure or synchronous dispatch error).
         HeightmapColumn heightmapColumn = store.getComponent(ref, HeightmapColumn.getComponentType());
         TreeHeightmap heightmapTree;
         List<TreeHeightmap.DrainedNode> heightmapNodes;
         if (heightmapColumn != null && heightmapColumn.getHeightmap() instanceof TreeHeightmap tree) {
            heightmapTree = tree;
            heightmapNodes = tree.drainDirty();
         } else {
            heightmapTree = null;
            heightmapNodes = List.of();
         }

         boolean dispatched = false;

         CompletableFuture<Void> future;
         try {
            // Both lists stay empty here: only the column-level holder and heightmap nodes are
            // written.
            ReferenceArrayList<SectionToSave> sections = new ReferenceArrayList<>();
            ReferenceArrayList<Holder<EntityStore>> entities = new ReferenceArrayList<>();
            // ChunkColumn is left out of the copied holder; sections are saved through their own
            // rows.
            Holder<ChunkStore> holder = store.copySerializableEntity(
               ref, ChunkStore.REGISTRY.newHolder(), t -> !t.equals(ChunkColumn.getComponentType())
            );
            future = this.submitChunkColumnBatch(x, z, holder, sections, entities, heightmapNodes);
            dispatched = true;
         } finally {
            if (!dispatched && heightmapTree != null) {
               heightmapTree.restoreDirty(heightmapNodes);
            }
         }

         if (onIoComplete != null) {
            future.whenComplete((v, t) -> onIoComplete.run());
         }

         BiConsumer<Void, Throwable> onComplete = (v, t) -> {
            if (t != null) {
               if (heightmapTree != null) {
                  heightmapTree.restoreDirty(heightmapNodes);
               }
            } else if (heightmapTree != null) {
               heightmapTree.completeDrain(heightmapNodes);
               heightmapTree.pruneSkeleton();
            }
         };
         if (completionExecutor != null) {
            return future.whenCompleteAsync(onComplete, completionExecutor);
         } else {
            return future.whenComplete(onComplete);
         }
      }

      /**
       * Rules per holder: non-serializable holders are skipped. A holder whose save is still in
       * flight is skipped; if it is dirty again, its in-flight future is collected in
       * skippedSaves. A clean holder is skipped. Holders without Dirty are always written. The
       * dirty flag is consumed only after the body is cloned, and the Dirty is recorded in
       * savingDirties.
       */
      private static void snapshotDirtyEntityHolders(
         @Nonnull List<Holder<EntityStore>> entityHolders,
         @Nonnull ComponentRegistry.Data<EntityStore> entityData,
         @Nonnull RocksDbChunkStorageProvider.EntityMemberRow memberRow,
         @Nonnull List<EntityWrite> out,
         @Nonnull List<Dirty> savingDirties,
         @Nonnull List<CompletableFuture<Void>> skippedSaves
      ) {
         for (int i = 0; i < entityHolders.size(); i++) {
            Holder<EntityStore> entityHolder = entityHolders.get(i);
            if (entityHolder.hasSerializableComponents(entityData)) {
               Dirty dirty = entityHolder.getComponent(Dirty.getComponentType());
               if (dirty != null) {
                  CompletableFuture<Void> inFlight = dirty.getSavingFuture();
                  if (inFlight != null) {
                     if (dirty.isDirty()) {
                        skippedSaves.add(inFlight);
                     }
                     continue;
                  }

                  if (!dirty.isDirty()) {
                     continue;
                  }
               }

               // ensureAndGetComponent gives the holder a UUID if it lacks one, so this never
               // skips a holder for that reason.
               UUID uuid = entityHolder.ensureAndGetComponent(UUIDComponent.getComponentType()).getUuid();
               Holder<EntityStore> body = entityHolder.cloneSerializable(entityData);
               if (dirty != null) {
                  savingDirties.add(dirty);
                  dirty.consumeDirty();
               }

               out.add(EntityWrite.prepare(uuid, body, entityHolder.getComponent(TransformComponent.getComponentType()), memberRow));
            }
         }
      }

      private static void snapshotDirtyEntityReferences(
         @Nonnull Iterable<Ref<EntityStore>> entityReferences,
         @Nonnull ComponentRegistry.Data<EntityStore> entityData,
         @Nonnull RocksDbChunkStorageProvider.EntityMemberRow memberRow,
         @Nonnull List<EntityWrite> out,
         @Nonnull List<Dirty> savingDirties
      ) {
         for (Ref<EntityStore> entityRef : entityReferences) {
            Store<EntityStore> entityStore = entityRef.getStore();
            if (entityStore.getArchetype(entityRef).hasSerializableComponents(entityData)) {
               Dirty dirty = entityStore.getComponent(entityRef, Dirty.getComponentType());
               // Reads as dirty == null || (!isSaving && isDirty). An entity already being saved
               // is skipped without recording its future, unlike the holder variant.
               if (dirty == null || !dirty.isSaving() && dirty.isDirty()) {
                  UUIDComponent uuid = entityStore.getComponent(entityRef, UUIDComponent.getComponentType());
                  // Entities here are not given a UUID. They are logged and left out of this save,
                  // and their dirty flag is not consumed.
                  if (uuid == null) {
                     RocksDbChunkStorageProvider.LOGGER
                        .at(Level.WARNING)
                        .log("Skipping entity with no UUID component while saving entity section (%d, %d, %d)", memberRow.x(), memberRow.y(), memberRow.z());
                  } else {
                     Holder<EntityStore> body = entityStore.copySerializableEntity(entityRef);
                     if (dirty != null) {
                        savingDirties.add(dirty);
                        dirty.consumeDirty();
                     }

                     out.add(EntityWrite.prepare(uuid.getUuid(), body, entityStore.getComponent(entityRef, TransformComponent.getComponentType()), memberRow));
                  }
               }
            }
         }
      }

      @Override
      @Nonnull
      public CompletableFuture<Void> saveHolder(int x, int z, @Nonnull Holder<ChunkStore> holder) {
         ReferenceArrayList<SectionToSave> sections = new ReferenceArrayList<>();
         ChunkColumn column = holder.getComponent(ChunkColumn.getComponentType());
         // Mutates the caller's holder: ChunkColumn is removed before the holder is written as the
         // column row.
         holder.removeComponent(ChunkColumn.getComponentType());
         ReferenceArrayList<Holder<EntityStore>> entities = new ReferenceArrayList<>();
         if (column != null) {
            Holder<ChunkStore>[] sectionHolders = column.getSectionHolders();
            if (sectionHolders != null) {
               // y is the section's index in the column array; null slots are skipped.
               for (int y = 0; y < sectionHolders.length; y++) {
                  Holder<ChunkStore> sectionHolder = sectionHolders[y];
                  if (sectionHolder != null) {
                     sections.add(sectionHolderToSave(x, y, z, sectionHolder, entities));
                  }
               }
            }
         }

         List<TreeHeightmap.DrainedNode> heightmapNodes = List.of();
         HeightmapColumn heightmapColumn = holder.getComponent(HeightmapColumn.getComponentType());
         if (heightmapColumn != null && heightmapColumn.getHeightmap() instanceof TreeHeightmap tree) {
            heightmapNodes = tree.drainDirty();
         }

         return this.submitChunkColumnBatch(x, z, holder, sections, entities, heightmapNodes);
      }

      @Override
      @Nonnull
      public CompletableFuture<Void> saveSectionHolder(int x, int y, int z, @Nonnull Holder<ChunkStore> holder) {
         ReferenceArrayList<Holder<EntityStore>> entities = new ReferenceArrayList<>();
         SectionToSave section = sectionHolderToSave(x, y, z, holder, entities);
         // A null column holder means only the section, its entities and its block components are
         // written.
         return this.submitChunkColumnBatch(x, z, null, List.of(section), entities, List.of());
      }

      @Override
      @Nonnull
      public CompletableFuture<Void> removeSection(int x, int y, int z) {
         // Entity rows, the section row and all block-component rows of the section are deleted in
         // one batch, so they disappear together or not at all.
         return this.db.runIo(SneakyThrow.sneakyRunnable(() -> {
            RocksDbChunkStorageProvider.Scratch scratch = SCRATCH.get();
            MemorySegment batch = scratch.writeBatch();

            try (Arena arena = Arena.ofConfined()) {
               MemorySegment sectionStart = arena.allocate(12L);
               RocksDbChunkStorageProvider.putSectionKey(sectionStart, 0L, x, y, z);
               MemorySegment sectionEnd = arena.allocate(RocksDbChunkStorageProvider.SECTION_END_KEY_BYTES);
               RocksDbChunkStorageProvider.putSectionEndKey(sectionEnd, 0L, x, y, z);
               this.deleteColumnEntities(batch, x, z, sectionStart, sectionEnd);
               RocksDbNative.writebatchDeleteCf(batch, this.db.sectionColumn, sectionStart, 12L);
               this.deleteSectionRows(batch, this.db.blockComponentColumn, x, y, z);
               RocksDbNative.write(this.db.db, this.db.writeOptions, batch, scratch.clearErrPtr());
               this.db.checkWriteError(scratch.errPtr);
            } finally {
               RocksDbNative.writebatchClear(batch);
            }
         }));
      }

      /**
       * Moves entities and block components out of the section holder into their own lists. Both
       * components are removed from the holder, so the section row holds neither. Entity holders
       * get a UUID if missing.
       */
      @Nonnull
      private static SectionToSave sectionHolderToSave(
         int x, int y, int z, @Nonnull Holder<ChunkStore> sectionHolder, @Nonnull List<Holder<EntityStore>> entities
      ) {
         List<UUID> sectionEntities = null;
         EntitySection entitySection = sectionHolder.getComponent(EntitySection.getComponentType());
         if (entitySection != null) {
            List<Holder<EntityStore>> entityHolders = entitySection.getEntityHolders();
            sectionEntities = new ObjectArrayList<>(entityHolders.size());

            for (int i = 0; i < entityHolders.size(); i++) {
               Holder<EntityStore> entityHolder = entityHolders.get(i);
               UUIDComponent uuid = entityHolder.ensureAndGetComponent(UUIDComponent.getComponentType());
               sectionEntities.add(uuid.getUuid());
               entities.add(entityHolder);
            }
         }

         RocksDbChunkStorageProvider.BlockComponentsToSave sectionBlockComponents = null;
         BlockComponentSection blockComponentSection = sectionHolder.getComponent(BlockComponentSection.getComponentType());
         if (blockComponentSection != null) {
            // replaceAll is true because this holder is a full copy. Every existing
            // block-component row of the section is deleted before these puts are staged.
            sectionBlockComponents = new RocksDbChunkStorageProvider.BlockComponentsToSave(null, null, null, true);

            for (Short2ObjectMap.Entry<Holder<ChunkStore>> entry : blockComponentSection.getBlockHolders().short2ObjectEntrySet()) {
               sectionBlockComponents.putIndexes.add(entry.getShortKey());
               sectionBlockComponents.putHolders.add(entry.getValue());
            }
         }

         sectionHolder.tryRemoveComponent(EntitySection.getComponentType());
         sectionHolder.tryRemoveComponent(BlockComponentSection.getComponentType());
         return new SectionToSave(x, y, z, sectionHolder, sectionEntities, sectionBlockComponents);
      }

      @Nullable
      private TreeHeightmap.InternalData fetchHeightmapInternalForMerge(int x, int z, int depth, int prefix) {
         RocksDbChunkStorageProvider.Scratch scratch = RocksDbChunkStorageProvider.SCRATCH.get();
         scratch.ensureArrays(1);
         MemorySegment keys = scratch.keys(13);
         RocksDbChunkStorageProvider.putHeightmapInternalKey(keys, 0L, x, z, depth, prefix);
         scratch.cfPtrs.setAtIndex(RocksDbNative.C_POINTER, 0L, this.db.heightmapInternalColumn);
         scratch.keyPtrs.setAtIndex(RocksDbNative.C_POINTER, 0L, keys.asSlice(0L, 13L));
         RocksDbChunkStorageProvider.setKeyLen(scratch, 0, 13L);
         RocksDbChunkStorageProvider.multiGet(this.db.db, this.db.readOptions, scratch, 1);

         TreeHeightmap.InternalData result;
         try {
            MemorySegment ptr = scratch.valuePtrs.getAtIndex(RocksDbNative.C_POINTER, 0L);
            if (ptr.equals(MemorySegment.NULL)) {
               return null;
            }

            long length = RocksDbChunkStorageProvider.valueLen(scratch, 0);
            TreeHeightmap.InternalData data = RocksDbChunkStorageProvider.parseInternalRow(ptr.reinterpret(length), length, depth, prefix);
            if (data == null) {
               RocksDbChunkStorageProvider.LOGGER
                  .at(Level.WARNING)
                  .log(
                     "Skipping corrupted heightmap_internals (%d, %d) depth %d prefix %d while merging a partial node: %d bytes", x, z, depth, prefix, length
                  );
            }

            result = data;
         } finally {
            RocksDbChunkStorageProvider.freeValues(scratch, 1);
         }

         return result;
      }

      /**
       * ORs persisted into drained in place and returns drained, so the caller's array is changed.
       * Only the shared prefix is combined; persisted entries beyond drained's length are dropped.
       * Example: drained {0x01, 0x04} and persisted {0x02} give {0x03, 0x04}.
       */
      @Nullable
      private static short[] orSectionMasks(@Nullable short[] drained, @Nullable short[] persisted) {
         if (persisted == null) {
            return drained;
         } else if (drained == null) {
            return persisted;
         } else {
            int shared = Math.min(drained.length, persisted.length);

            for (int i = 0; i < shared; i++) {
               drained[i] = (short)(drained[i] | persisted[i]);
            }

            return drained;
         }
      }

      /**
       * Null entities or blockComponents mean the section had no such component, not that it had
       * an empty one.
       */
      private record SectionToSave(
         int x,
         int y,
         int z,
         @Nullable Holder<ChunkStore> section,
         @Nullable List<UUID> entities,
         @Nullable RocksDbChunkStorageProvider.BlockComponentsToSave blockComponents
      ) {
      }
   }
}
