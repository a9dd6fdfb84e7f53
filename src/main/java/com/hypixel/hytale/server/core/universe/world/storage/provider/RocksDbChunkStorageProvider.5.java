package com.hypixel.hytale.server.core.universe.world.storage.provider;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.component.ComponentRegistry;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.lib.rocksdb.RocksDbNative;
import com.hypixel.hytale.metrics.BucketedOpStats;
import com.hypixel.hytale.metrics.MetricProvider;
import com.hypixel.hytale.metrics.MetricsRegistry;
import com.hypixel.hytale.server.core.entity.Dirty;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.TreeHeightmap;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EntitySection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkSaver;
import com.hypixel.hytale.server.core.util.io.MemorySegmentUtil;
import com.hypixel.hytale.sneakythrow.SneakyThrow;
import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;
import it.unimi.dsi.fastutil.objects.ReferenceArrayList;
import it.unimi.dsi.fastutil.shorts.ShortArrayList;
import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;
import it.unimi.dsi.fastutil.shorts.ShortSet;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;

public class RocksDbChunkStorageProvider implements IChunkStorageProvider<RocksDbChunkStorageProvider.RocksDbResource> {
   /**
    * Each I/O thread reuses its own write batch, key and value buffers. Every user clears the
    * batch in a finally block, so the next task on that thread starts with an empty batch even
    * after a failure.
    */
   private static final ThreadLocal<RocksDbChunkStorageProvider.Scratch> SCRATCH = ThreadLocal.withInitial(RocksDbChunkStorageProvider.Scratch::new);

   public static class RocksDbException extends RuntimeException {
      public RocksDbException(@Nonnull String message) {
         super(message);
      }

      public RocksDbException(@Nonnull String message, @Nullable Throwable cause) {
         super(message, cause);
      }

      /**
       * Disk-full errors are recognised only by this message prefix, so the check depends on the
       * native error text.
       */
      public boolean isNoSpace() {
         return this.getMessage().startsWith("IO error: No space left on device");
      }
   }

   /**
    * Identifies a membership row by the section coordinates within one database.
    */
   record EntityMemberRow(@Nonnull RocksDbChunkStorageProvider.RocksDbResource db, int x, int y, int z) {
   }

   public static class Saver implements IChunkSaver, IChunkSaver.Cubic, MetricProvider {
      @Nonnull
      public static final MetricsRegistry<RocksDbChunkStorageProvider.Saver> METRICS_REGISTRY = new MetricsRegistry<RocksDbChunkStorageProvider.Saver>()
         .register("SaveCount", s -> s.saveCount.get(), Codec.LONG)
         .register("SaveFailureCount", s -> s.saveFailureCount.get(), Codec.LONG)
         .register("RemoveCount", s -> s.removeCount.get(), Codec.LONG)
         .register("RemoveFailureCount", s -> s.removeFailureCount.get(), Codec.LONG)
         .register("TotalBytesSaved", s -> s.totalBytesSaved.get(), Codec.LONG)
         .register("FlushCount", s -> s.flushCount.get(), Codec.LONG)
         .register("CompactCount", s -> s.compactCount.get(), Codec.LONG)
         .register("SerializeStats", s -> s.serializeStats)
         .register("WriteStats", s -> s.writeStats)
         .register("RemoveStats", s -> s.removeStats)
         .register("DbStats", s -> RocksDbStats.snapshot(s.db))
         .register("DbStatistics", s -> s.db.statisticsEnabled ? RocksDbChunkStorageProvider.RocksDbStatistics.snapshot(s.db.options) : null);
      final RocksDbChunkStorageProvider.RocksDbResource db;
      private final AtomicLong saveCount = new AtomicLong();
      private final AtomicLong saveFailureCount = new AtomicLong();
      private final AtomicLong removeCount = new AtomicLong();
      private final AtomicLong removeFailureCount = new AtomicLong();
      private final AtomicLong totalBytesSaved = new AtomicLong();
      private final AtomicLong flushCount = new AtomicLong();
      private final AtomicLong compactCount = new AtomicLong();
      private final BucketedOpStats serializeStats = new BucketedOpStats();
      private final BucketedOpStats writeStats = new BucketedOpStats();
      private final BucketedOpStats removeStats = new BucketedOpStats();

      public Saver(RocksDbChunkStorageProvider.RocksDbResource db) {
         this.db = db;
      }

      @Override
      public CompletableFuture<Void> saveSection(
         int x,
         int y,
         int z,
         @Nonnull Store<ChunkStore> store,
         @Nonnull Ref<ChunkStore> sectionRef,
         @Nullable Executor completionExecutor,
         @Nullable Runnable onIoComplete
      ) {
         // Entity and block component sections are stored in their own rows.
         Holder<ChunkStore> toSave = store.copySerializableEntity(
            sectionRef,
            ChunkStore.REGISTRY.newHolder(),
            ct -> !ct.equals(EntitySection.getComponentType()) && !ct.equals(BlockComponentSection.getComponentType())
         );
         ChunkSection chunkSection = store.getComponent(sectionRef, ChunkSection.getComponentType());
         Ref<ChunkStore> columnRef = chunkSection == null ? null : chunkSection.getChunkColumnReference();
         HeightmapColumn heightmapColumn = columnRef != null && columnRef.isValid() ? store.getComponent(columnRef, HeightmapColumn.getComponentType()) : null;
         TreeHeightmap heightmapTree;
         List<TreeHeightmap.DrainedNode> heightmapNodes;
         // Draining takes the dirty heightmap nodes for this slab before the I/O runs. The
         // completion handler below must either restore them on failure or finish the drain on
         // success, or heightmap edits would be lost or stuck as dirty.
         if (heightmapColumn != null && heightmapColumn.getHeightmap() instanceof TreeHeightmap tree) {
            heightmapTree = tree;
            heightmapNodes = tree.drainDirtyLeaf(y);
         } else {
            heightmapTree = null;
            heightmapNodes = List.of();
         }

         CompletableFuture<Void> future = this.db.runIo(SneakyThrow.sneakyRunnable(() -> {
            RocksDbChunkStorageProvider.Scratch scratch = RocksDbChunkStorageProvider.SCRATCH.get();
            MemorySegment batch = scratch.writeBatch();
            long serializeStart = System.nanoTime();

            try {
               MemorySegment key = scratch.keys(12);
               RocksDbChunkStorageProvider.putSectionKey(key, 0L, x, y, z);
               BsonDocument sectionDoc = ChunkStore.REGISTRY.serialize(toSave);
               int length = RocksDbChunkStorageProvider.stageValue(scratch, sectionDoc);
               RocksDbNative.writebatchPutCf(batch, this.db.sectionColumn, key, 12L, scratch.value, length);
               long totalBytes = length;
               if (!heightmapNodes.isEmpty()) {
                  // Only the first drained node is written. Its packed words are used as they are
                  // only when the snapshot has no block section.
                  long[] packed = heightmapNodes.get(0).packed;
                  BlockSection blockSection = toSave.getComponent(BlockSection.getComponentType());
                  if (blockSection != null) {
                     // Recompute the leaf from the snapshot so it matches the saved blocks.
                     int[] collision = new int[1024];
                     int[] opacity = new int[1024];
                     blockSection.columnOccupancy(HeightmapColumn.BLOCK_CLASS, collision, opacity);
                     packed = TreeHeightmap.packOpacityTops(opacity);
                  }

                  // The leaf is staged in the same batch as the section row, so the section and
                  // its heightmap leaf land in one write or not at all.
                  totalBytes += (long)this.stageHeightmapLeaf(batch, scratch, x, z, y, packed);
               }

               long writeStart = System.nanoTime();
               RocksDbNative.write(this.db.db, this.db.writeOptions, batch, scratch.clearErrPtr());
               this.db.checkWriteError(scratch.errPtr);
               long writeEnd = System.nanoTime();
               this.saveCount.getAndIncrement();
               this.totalBytesSaved.getAndAdd(totalBytes);
               // Serialize time covers serialization and staging into the batch; write time covers
               // only the native write.
               this.serializeStats.record(writeStart - serializeStart, totalBytes);
               this.writeStats.record(writeEnd - writeStart, totalBytes);
            } catch (RocksDbChunkStorageProvider.RocksDbException e) {
               this.saveFailureCount.getAndIncrement();
               throw e;
            } finally {
               // Runs on success and failure alike, keeping the thread-local batch empty for its
               // next user.
               RocksDbNative.writebatchClear(batch);
            }
         }));
         // The drain is settled only after I/O finishes. A failed write puts the nodes back as
         // dirty so a later save picks them up again.
         if (heightmapTree != null) {
            future.whenComplete((v, t) -> {
               if (t != null) {
                  heightmapTree.restoreDirty(heightmapNodes);
               } else {
                  heightmapTree.completeDrain(heightmapNodes);
               }
            });
         }

         if (onIoComplete != null) {
            future.whenComplete((v, t) -> onIoComplete.run());
         }

         return future;
      }

      private int stageHeightmapLeaf(@Nonnull MemorySegment batch, @Nonnull RocksDbChunkStorageProvider.Scratch scratch, int x, int z, int slabY, @Nonnull long[] packed) {
         // Value layout: one format byte followed by the packed words in big-endian order.
         int len = 1 + packed.length * 8;
         // The key is three ints, 4 bytes each, for 12 bytes.
         MemorySegment key = scratch.keys(12);
         RocksDbChunkStorageProvider.putHeightmapLeafKey(key, 0L, x, z, slabY);
         MemorySegment value = scratch.value(len);
         value.set(ValueLayout.JAVA_BYTE, 0L, (byte)1);

         for (int j = 0; j < packed.length; j++) {
            value.set(MemorySegmentUtil.LONG_BE, 1L + j * 8L, packed[j]);
         }

         RocksDbNative.writebatchPutCf(batch, this.db.heightmapNodeColumn, key, 12L, value, len);
         return len;
      }

      @Override
      public CompletableFuture<Void> saveEntitySection(
         int x,
         int y,
         int z,
         @Nonnull Store<ChunkStore> store,
         @Nonnull EntitySection section,
         @Nullable Executor completionExecutor,
         @Nullable Runnable onIoComplete
      ) {
         // Snapshots dirty entities and taken tombstones, then marks every snapshotted entity as
         // saving with the write future. Until that point, any exception undoes the snapshot in
         // the finally block.
         ComponentRegistry.Data<EntityStore> entityData = EntityStore.REGISTRY.getData();
         RocksDbChunkStorageProvider.EntityMemberRow memberRow = new RocksDbChunkStorageProvider.EntityMemberRow(this.db, x, y, z);
         ObjectArrayList<RocksDbChunkStorageProvider.Saver.EntityWrite> writes = new ObjectArrayList<>();
         ReferenceArrayList<Dirty> savingEntityDirties = new ReferenceArrayList<>();
         ReferenceArrayList<CompletableFuture<Void>> skippedHolderSaves = new ReferenceArrayList<>();
         Set<UUID> tombstones = null;
         boolean dispatched = false;

         CompletableFuture<Void> future;
         try {
            snapshotDirtyEntityHolders(section.getEntityHolders(), entityData, memberRow, writes, savingEntityDirties, skippedHolderSaves);
            snapshotDirtyEntityReferences(section.getEntityReferences(), entityData, memberRow, writes, savingEntityDirties);
            // The section gives up its tombstones here. Every path that does not persist them must
            // hand them back with restoreMemberTombstones.
            tombstones = section.takeMemberTombstones();
            List<UUID> memberDeletes = tombstones == null ? null : deletableTombstones(store, section, tombstones);
            // With nothing to write, an already completed future still lets the dirties below be
            // marked and settled.
            future = writes.isEmpty() && memberDeletes == null
               ? CompletableFuture.completedFuture(null)
               : this.writeEntities(writes, memberRow, memberDeletes);

            for (Dirty dirty : savingEntityDirties) {
               dirty.setSaving(future);
            }

            dispatched = true;
         } finally {
            // Undo the snapshot if the write could not be dispatched.
            if (!dispatched) {
               for (Dirty dirty : savingEntityDirties) {
                  dirty.markDirty();
               }

               for (RocksDbChunkStorageProvider.Saver.EntityWrite write : writes) {
                  write.rollback();
               }

               if (tombstones != null) {
                  section.restoreMemberTombstones(tombstones);
               }
            }
         }

         if (onIoComplete != null) {
            future.whenComplete((v, t) -> onIoComplete.run());
         }

         CompletableFuture<Void> saved;
         // Settling is skipped only when nothing was snapshotted, since then there is no dirty
         // state or tombstone to restore.
         if (savingEntityDirties.isEmpty() && tombstones == null) {
            saved = future;
         } else {
            saved = settleSectionSnapshot(section, future, savingEntityDirties, tombstones, completionExecutor);
         }

         // Some holder saves were skipped; the returned future also waits until the section is
         // flagged for another save after those settle.
         return skippedHolderSaves.isEmpty() ? saved : CompletableFuture.allOf(saved, resaveAfter(section, skippedHolderSaves, completionExecutor));
      }

      @Nonnull
      private static CompletableFuture<Void> settleSectionSnapshot(
         @Nonnull EntitySection section,
         @Nonnull CompletableFuture<Void> future,
         @Nonnull List<Dirty> dirties,
         @Nullable Set<UUID> tombstones,
         @Nullable Executor completionExecutor
      ) {
         // On failure the dirty flags and tombstones go back so the next save retries them. Saving
         // is cleared for this future on success and failure alike.
         BiConsumer<Void, Throwable> onComplete = (v, t) -> {
            if (t != null) {
               for (Dirty dirty : dirties) {
                  dirty.markDirty();
               }

               if (tombstones != null) {
                  section.restoreMemberTombstones(tombstones);
               }
            }

            for (Dirty dirty : dirties) {
               dirty.clearSaving(future);
            }
         };
         // Runs on the completion executor when one is given, otherwise on whichever thread
         // completes the write.
         return completionExecutor != null ? future.whenCompleteAsync(onComplete, completionExecutor) : future.whenComplete(onComplete);
      }

      @Nonnull
      static CompletableFuture<Void> resaveAfter(
         @Nonnull EntitySection section, @Nonnull List<CompletableFuture<Void>> skippedSaves, @Nullable Executor completionExecutor
      ) {
         // Once the skipped saves settle, whatever their outcome, flag the section for another save.
         CompletableFuture<Object> settled = CompletableFuture.allOf(skippedSaves.toArray(new CompletableFuture[0])).handle((v, t) -> null);
         return completionExecutor != null ? settled.thenRunAsync(section::markNeedsSaving, completionExecutor) : settled.thenRun(section::markNeedsSaving);
      }

      @Override
      public CompletableFuture<Void> saveEntity(UUID uuid, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> entityRef) {
         // prepare() sets the storage state to the new row before the I/O runs; writeEntities
         // rolls it back if the write fails.
         Holder<EntityStore> body = store.copySerializableEntity(entityRef);
         TransformComponent transform = store.getComponent(entityRef, TransformComponent.getComponentType());
         RocksDbChunkStorageProvider.EntityMemberRow memberRow = transform == null ? null : this.currentMemberRow(transform);
         return this.writeEntities(List.of(RocksDbChunkStorageProvider.Saver.EntityWrite.prepare(uuid, body, transform, memberRow)), null, null);
      }

      @Nullable
      private static List<UUID> deletableTombstones(@Nonnull Store<ChunkStore> store, @Nonnull EntitySection section, @Nonnull Set<UUID> tombstones) {
         EntityStore entityStore = store.getExternalData().getWorld().getEntityStore();
         Set<UUID> parked = null;
         ObjectArrayList<UUID> deletable = null;

         for (UUID uuid : tombstones) {
            // Entities that are still loaded or parked in this section keep their membership row.
            if (entityStore.getRefFromUUID(uuid) != null) {
               continue;
            }

            // Built at most once per call, from the holders currently parked in the section.
            if (parked == null) {
               parked = new ObjectOpenHashSet<>();

               for (Holder<EntityStore> holder : section.getEntityHolders()) {
                  UUIDComponent uuidComponent = holder.getComponent(UUIDComponent.getComponentType());
                  if (uuidComponent != null) {
                     parked.add(uuidComponent.getUuid());
                  }
               }
            }

            if (parked.contains(uuid)) {
               continue;
            }

            if (deletable == null) {
               deletable = new ObjectArrayList<>();
            }

            deletable.add(uuid);
         }

         return deletable;
      }

      @Nullable
      private RocksDbChunkStorageProvider.EntityMemberRow currentMemberRow(@Nonnull TransformComponent transform) {
         // Null when the entity has no valid section or the section lacks a ChunkSection. The
         // entity is then written without a membership row.
         Ref<ChunkStore> sectionRef = transform.getSectionRef();
         if (sectionRef != null && sectionRef.isValid()) {
            ChunkSection section = sectionRef.getStore().getComponent(sectionRef, ChunkSection.getComponentType());
            return section == null ? null : new RocksDbChunkStorageProvider.EntityMemberRow(this.db, section.getX(), section.getY(), section.getZ());
         } else {
            return null;
         }
      }

      @Nonnull
      private CompletableFuture<Void> writeEntities(
         @Nonnull List<RocksDbChunkStorageProvider.Saver.EntityWrite> writes,
         @Nullable RocksDbChunkStorageProvider.EntityMemberRow memberRow,
         @Nullable List<UUID> memberDeletes
      ) {
         return this.db.runIo(SneakyThrow.sneakyRunnable(() -> {
            RocksDbChunkStorageProvider.Scratch scratch = RocksDbChunkStorageProvider.SCRATCH.get();
            MemorySegment batch = scratch.writeBatch();
            long serializeStart = System.nanoTime();

            try {
               // Sized for the largest key used here: a membership key of three ints (12 bytes)
               // plus a UUID (16 bytes) is 28. A body key uses only the first 16 bytes.
               MemorySegment key = scratch.keys(28);
               // Member deletes need both a row and a list. saveEntity passes neither, so it never
               // deletes membership rows.
               if (memberRow != null && memberDeletes != null) {
                  RocksDbChunkStorageProvider.stageMemberDeletes(batch, this.db.entityMemberColumn, key, memberRow, memberDeletes);
               }

               int totalBytes = 0;

               for (int i = 0; i < writes.size(); i++) {
                  RocksDbChunkStorageProvider.Saver.EntityWrite write = writes.get(i);
                  // The batch copies key and value on each put, so the same scratch buffers can be
                  // rewritten for the next entity and for its membership row.
                  RocksDbChunkStorageProvider.putUuidKey(key, 0L, write.uuid.getMostSignificantBits(), write.uuid.getLeastSignificantBits());
                  BsonDocument entityDocument = EntityStore.REGISTRY.serialize(write.body);
                  int length = RocksDbChunkStorageProvider.stageValue(scratch, entityDocument);
                  RocksDbNative.writebatchPutCf(batch, this.db.entityColumn, key, 16L, scratch.value, length);
                  totalBytes += length;
                  // The membership row is staged with the row recorded before prepare() changed
                  // the storage state, alongside the new target. Entities without a target get no
                  // membership row.
                  if (write.target != null) {
                     RocksDbChunkStorageProvider.stageMembership(
                        batch,
                        this.db.entityMemberColumn,
                        key,
                        scratch.value,
                        write.uuid,
                        RocksDbChunkStorageProvider.memberRowIn(write.previousState, this.db),
                        write.target
                     );
                  }
               }

               long writeStart = System.nanoTime();
               RocksDbNative.write(this.db.db, this.db.writeOptions, batch, scratch.clearErrPtr());
               this.db.checkWriteError(scratch.errPtr);
               long writeEnd = System.nanoTime();
               this.saveCount.getAndIncrement();
               this.totalBytesSaved.getAndAdd(totalBytes);
               this.serializeStats.record(writeStart - serializeStart, totalBytes);
               this.writeStats.record(writeEnd - writeStart, totalBytes);
            } catch (RocksDbChunkStorageProvider.RocksDbException e) {
               this.saveFailureCount.getAndIncrement();
               throw e;
            } finally {
               RocksDbNative.writebatchClear(batch);
            }
         })).whenComplete((v, t) -> {
            if (t != null) {
               for (int i = 0; i < writes.size(); i++) {
                  writes.get(i).rollback();
               }
            }
         });
      }

      @Nonnull
      @Override
      public CompletableFuture<Void> removeEntity(@Nonnull UUID uuid, @Nullable Object storageState) {
         // Deletes the body row and, when the storage state names a row, the membership row in one
         // batch.
         return this.deleteEntityRows(uuid, RocksDbChunkStorageProvider.memberRowIn(storageState, this.db), true);
      }

      @Nonnull
      @Override
      public CompletableFuture<Void> removeEntityMembership(@Nonnull UUID uuid, @Nullable Object storageState) {
         RocksDbChunkStorageProvider.EntityMemberRow memberRow = RocksDbChunkStorageProvider.memberRowIn(storageState, this.db);
         // With no known membership row there is nothing to delete, so no I/O is scheduled.
         return memberRow == null ? CompletableFuture.completedFuture(null) : this.deleteEntityRows(uuid, memberRow, false);
      }

      @Nonnull
      private CompletableFuture<Void> deleteEntityRows(@Nonnull UUID uuid, @Nullable RocksDbChunkStorageProvider.EntityMemberRow memberRow, boolean body) {
         return this.db.runIo(SneakyThrow.sneakyRunnable(() -> {
            RocksDbChunkStorageProvider.Scratch scratch = RocksDbChunkStorageProvider.SCRATCH.get();
            MemorySegment batch = scratch.writeBatch();
            // 28 bytes holds the larger key: a 12-byte coordinate prefix plus a 16-byte UUID.
            MemorySegment key = scratch.keys(28);
            long start = System.nanoTime();

            try {
               if (body) {
                  RocksDbChunkStorageProvider.putUuidKey(key, 0L, uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
                  RocksDbNative.writebatchDeleteCf(batch, this.db.entityColumn, key, 16L);
               }

               if (memberRow != null) {
                  RocksDbChunkStorageProvider.putEntityMemberKey(key, 0L, memberRow.x(), memberRow.y(), memberRow.z(), uuid);
                  RocksDbNative.writebatchDeleteCf(batch, this.db.entityMemberColumn, key, 28L);
               }

               RocksDbNative.write(this.db.db, this.db.writeOptions, batch, scratch.clearErrPtr());
               this.db.checkWriteError(scratch.errPtr);
            } catch (RocksDbChunkStorageProvider.RocksDbException e) {
               this.removeFailureCount.getAndIncrement();
               throw e;
            } finally {
               RocksDbNative.writebatchClear(batch);
            }

            // Reached only when the write succeeded, because failures rethrow above. Failed
            // removals are never counted in removeCount or removeStats.
            long latency = System.nanoTime() - start;
            this.removeCount.getAndIncrement();
            this.removeStats.record(latency, 0L);
         }));
      }

      private static final class EntityWrite {
         @Nonnull
         private final UUID uuid;
         @Nonnull
         private final Holder<EntityStore> body;
         @Nullable
         private final TransformComponent transform;
         @Nullable
         private final RocksDbChunkStorageProvider.EntityMemberRow target;
         @Nullable
         private final Object previousState;

         private EntityWrite(
            @Nonnull UUID uuid,
            @Nonnull Holder<EntityStore> body,
            @Nullable TransformComponent transform,
            @Nullable RocksDbChunkStorageProvider.EntityMemberRow target,
            @Nullable Object previousState
         ) {
            this.uuid = uuid;
            this.body = body;
            this.transform = transform;
            this.target = target;
            this.previousState = previousState;
         }

         @Nonnull
         private static RocksDbChunkStorageProvider.Saver.EntityWrite prepare(
            @Nonnull UUID uuid,
            @Nonnull Holder<EntityStore> body,
            @Nullable TransformComponent transform,
            @Nullable RocksDbChunkStorageProvider.EntityMemberRow target
         ) {
            // The previous state is kept so rollback() can restore it. Without a transform or
            // target, the storage state is left untouched.
            Object previousState = transform == null ? null : transform.getStorageState();
            if (transform != null && target != null) {
               transform.setStorageState(target);
            }

            return new RocksDbChunkStorageProvider.Saver.EntityWrite(uuid, body, transform, target, previousState);
         }

         // Restores the previous storage state unless it has changed since this write was prepared.
         private void rollback() {
            // prepare() changed nothing when either is null, so there is nothing to undo.
            if (this.transform != null && this.target != null) {
               this.transform.compareAndSetStorageState(this.target, this.previousState);
            }
         }
      }

      private record SectionToSave(
         int x,
         int y,
         int z,
         @Nullable Holder<ChunkStore> section,
         @Nullable List<UUID> entities,
         @Nullable RocksDbChunkStorageProvider.Saver.BlockComponentsToSave blockComponents
      ) {
      }

      /**
       * Holds the pending put and delete changes for a section's block components, plus what to
       * hand back to the section if the save fails.
       */
      private static final class BlockComponentsToSave {
         @Nullable
         private final BlockComponentSection section;
         @Nullable
         private final ShortSet dirty;
         @Nullable
         private ShortSet removed;
         private final boolean replaceAll;
         private final ShortArrayList deletes = new ShortArrayList();
         private final ShortArrayList putIndexes = new ShortArrayList();
         private final ObjectArrayList<Holder<ChunkStore>> putHolders = new ObjectArrayList<>();

         private BlockComponentsToSave(@Nullable BlockComponentSection section, @Nullable ShortSet dirty, @Nullable ShortSet removed, boolean replaceAll) {
            this.section = section;
            this.dirty = dirty;
            this.removed = removed;
            this.replaceAll = replaceAll;
         }

         /**
          * A deleted index is also recorded as removed, so a failed save reports it back to the
          * section as still pending removal.
          */
         private void deleteDirtyIndex(short index) {
            this.deletes.add(index);
            // Created lazily, because the constructor may receive no removed set.
            if (this.removed == null) {
               this.removed = new ShortOpenHashSet();
            }

            this.removed.add(index);
         }

         /**
          * Returns the dirty and removed indexes to the section so they are retried on the next
          * save.
          */
         private void restore() {
            if (this.section != null) {
               this.section.restoreSaveFailure(this.dirty, this.removed);
            }
         }
      }
   }
}
