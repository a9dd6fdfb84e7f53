/*
 * Saves dirty chunk sections, entity sections and block component sections through a cubic chunk
 * saver. The tick can run while paused. Each run it scans every serialized chunk section, counts
 * the dirty parts, starts saves while in-flight slots can be reserved from the shared save data,
 * and then records the counts as backlogs. flushAllDirty does the same scan but waits for capacity
 * instead of skipping, so a save is started for every dirty part it finds. startSave marks a part
 * as saving, dispatches it through a SaveCall, and on completion clears the flag, marking the part
 * dirty again if the save failed.
 */
package com.hypixel.hytale.server.core.universe.world.storage.component;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.dependency.Dependency;
import com.hypixel.hytale.component.dependency.RootDependency;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.tick.RunWhenPausedSystem;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EntitySection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkSaver;
import com.hypixel.hytale.server.core.universe.world.storage.Savable;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.function.BiConsumer;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SectionSavingSystem extends TickingSystem<ChunkStore> implements RunWhenPausedSystem<ChunkStore> {
   @Nonnull
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   @Nonnull
   private static final Query<ChunkStore> QUERY = Query.and(
      ChunkSection.getComponentType(), Query.not(ChunkStore.REGISTRY.getNonSerializedComponentType())
   );

   public SectionSavingSystem() {
   }

   @Nonnull
   @Override
   public Set<Dependency<ChunkStore>> getDependencies() {
      return RootDependency.lastSet();
   }

   @Override
   public void tick(float dt, int systemIndex, @Nonnull Store<ChunkStore> store) {
      World world = store.getExternalData().getWorld();
      // While saving is locked or the world config forbids chunk saves, nothing is scanned and the
      // backlogs keep their earlier values.
      if (!world.isSavingLocked() && world.getWorldConfig().canSaveChunks()) {
         IChunkSaver saver = store.getExternalData().getSaver();
         // Savers other than IChunkSaver.Cubic make this tick do nothing.
         if (saver instanceof IChunkSaver.Cubic cubicSaver) {
            ChunkSavingSystems.Data data = store.getResource(ChunkStore.SAVE_RESOURCE);
            // The single-element arrays let the forEachChunk lambda change counters that it could
            // not assign as captured locals.
            final int[] dirtySections = new int[]{0};
            final int[] dirtyEntitySections = new int[]{0};
            final int[] dirtyBlockComponentSections = new int[]{0};
            // Once one reservation fails, canReserve stays false for the rest of the tick, so
            // later dirty parts are only counted. For example, with 2 free slots and 5 dirty
            // sections, 2 saves start and the section backlog becomes 5.
            final boolean[] canReserve = new boolean[]{true};
            store.forEachChunk(null, QUERY, (archetypeChunk, commandBuffer) -> {
               for (int i = 0; i < archetypeChunk.size(); i++) {
                  ChunkSection section = archetypeChunk.getComponent(i, ChunkSection.getComponentType());

                  assert section != null;

                  // A part that is already saving is neither counted nor saved again, so this
                  // system keeps at most one save per part in flight.
                  if (section.needsSaving() && !section.isSaving()) {
                     dirtySections[0]++;
                     if (canReserve[0]) {
                        if (data.tryReserveInFlight()) {
                           Ref<ChunkStore> ref = archetypeChunk.getReferenceTo(i);
                           // The tick passes the world as the completion executor. Section saves
                           // target the entity ref, while the two saves below pass the section
                           // object itself, to match each SaveCall's target type.
                           startSave(world, data, cubicSaver, store, section, ref, "chunk section", SAVE_SECTION_CALL, section.getX(), section.getY(), section.getZ());
                        } else {
                           canReserve[0] = false;
                        }
                     }
                  }

                  // Entity and block component sections are optional on the same entity, and their
                  // saves use the ChunkSection's coordinates.
                  EntitySection entitySection = archetypeChunk.getComponent(i, EntitySection.getComponentType());
                  if (entitySection != null && entitySection.needsSaving() && !entitySection.isSaving()) {
                     dirtyEntitySections[0]++;
                     if (canReserve[0]) {
                        if (data.tryReserveInFlight()) {
                           startSave(
                              world,
                              data,
                              cubicSaver,
                              store,
                              entitySection,
                              entitySection,
                              "entity section",
                              SAVE_ENTITY_SECTION_CALL,
                              section.getX(),
                              section.getY(),
                              section.getZ()
                           );
                        } else {
                           canReserve[0] = false;
                        }
                     }
                  }

                  BlockComponentSection blockComponentSection = archetypeChunk.getComponent(i, BlockComponentSection.getComponentType());
                  if (blockComponentSection != null && blockComponentSection.needsSaving() && !blockComponentSection.isSaving()) {
                     dirtyBlockComponentSections[0]++;
                     if (canReserve[0]) {
                        if (data.tryReserveInFlight()) {
                           startSave(
                              world,
                              data,
                              cubicSaver,
                              store,
                              blockComponentSection,
                              blockComponentSection,
                              "block component section",
                              SAVE_BLOCK_COMPONENT_SECTION_CALL,
                              section.getX(),
                              section.getY(),
                              section.getZ()
                           );
                        } else {
                           canReserve[0] = false;
                        }
                     }
                  }
               }
            });
            // Each backlog is overwritten on every run and counts every dirty part found,
            // including those whose save has just started.
            data.setDirtySectionsBacklog(dirtySections[0]);
            data.setDirtyEntitySectionsBacklog(dirtyEntitySections[0]);
            data.setDirtyBlockComponentSectionsBacklog(dirtyBlockComponentSections[0]);
         }
      }
   }

   /**
    * Uses the same scan as tick but waits for in-flight capacity before each save, so it may
    * block. When completionExecutor is null, completion handling runs on the thread that completes
    * the future, or on the caller if the future is already done.
    */
   public static void flushAllDirty(
      @Nonnull Store<ChunkStore> store, @Nonnull IChunkSaver.Cubic cubicSaver, @Nonnull ChunkSavingSystems.Data data, @Nullable Executor completionExecutor
   ) {
      store.forEachChunk(null, QUERY, (archetypeChunk, commandBuffer) -> {
         for (int i = 0; i < archetypeChunk.size(); i++) {
            ChunkSection section = archetypeChunk.getComponent(i, ChunkSection.getComponentType());

            assert section != null;

            if (section.needsSaving() && !section.isSaving()) {
               // startSave does not reserve a slot itself, so every caller must take one first, as
               // these awaits and tick's tryReserveInFlight do.
               data.awaitInFlightCapacity();
               Ref<ChunkStore> ref = archetypeChunk.getReferenceTo(i);
               startSave(completionExecutor, data, cubicSaver, store, section, ref, "chunk section", SAVE_SECTION_CALL, section.getX(), section.getY(), section.getZ());
            }

            EntitySection entitySection = archetypeChunk.getComponent(i, EntitySection.getComponentType());
            if (entitySection != null && entitySection.needsSaving() && !entitySection.isSaving()) {
               data.awaitInFlightCapacity();
               startSave(
                  completionExecutor,
                  data,
                  cubicSaver,
                  store,
                  entitySection,
                  entitySection,
                  "entity section",
                  SAVE_ENTITY_SECTION_CALL,
                  section.getX(),
                  section.getY(),
                  section.getZ()
               );
            }

            BlockComponentSection blockComponentSection = archetypeChunk.getComponent(i, BlockComponentSection.getComponentType());
            if (blockComponentSection != null && blockComponentSection.needsSaving() && !blockComponentSection.isSaving()) {
               data.awaitInFlightCapacity();
               startSave(
                  completionExecutor,
                  data,
                  cubicSaver,
                  store,
                  blockComponentSection,
                  blockComponentSection,
                  "block component section",
                  SAVE_BLOCK_COMPONENT_SECTION_CALL,
                  section.getX(),
                  section.getY(),
                  section.getZ()
               );
            }
         }
      });
   }

   /**
    * The caller must already hold one in-flight slot. That slot is freed by the onDispatched
    * callback handed to the saver, or in the finally block when the save call throws.
    */
   private static <T> void startSave(
      @Nullable Executor completionExecutor,
      @Nonnull ChunkSavingSystems.Data data,
      @Nonnull IChunkSaver.Cubic cubicSaver,
      @Nonnull Store<ChunkStore> store,
      @Nonnull Savable savable,
      @Nonnull T target,
      @Nonnull String label,
      @Nonnull SaveCall<T> saveCall,
      int x,
      int y,
      int z
   ) {
      // Setting saving before dispatch stops later scans from starting a second save of the same
      // part.
      savable.setSaving(true);
      boolean sawProduced = false;
      boolean invoked = false;

      try {
         // data::releaseInFlight goes to the saver as onDispatched, so freeing the slot is left to
         // the saver through this callback.
         CompletableFuture<Void> future = saveCall.save(
            cubicSaver, x, y, z, store, target, completionExecutor, data::releaseInFlight
         );
         invoked = true;
         // The dirty flag is consumed only once the saver has returned a future; if the save later
         // fails, the completion handler marks it dirty again.
         savable.consumeNeedsSaving();
         data.pushSavingFuture(future);
         // From here on the completion handler owns the outcome, and the finally block does
         // nothing.
         sawProduced = true;
         BiConsumer<Void, Throwable> onComplete = (v, throwable) -> {
            if (throwable != null) {
               LOGGER.at(Level.SEVERE).withCause(throwable).log("Failed to save %s (%d, %d, %d):", label, x, y, z);
               // Marking the part dirty again makes it eligible for the next tick or flush to
               // retry.
               savable.markNeedsSaving();
            } else {
               LOGGER.at(Level.FINEST).log("Finished saving %s (%d, %d, %d)", label, x, y, z);
            }

            // The saving flag is cleared on success and on failure alike, so the part can be
            // picked up by a later scan.
            savable.setSaving(false);
         };
         // With an executor, such as the world in tick, the handler runs there; otherwise it runs
         // on the completing thread.
         if (completionExecutor != null) {
            future.whenCompleteAsync(onComplete, completionExecutor);
         } else {
            future.whenComplete(onComplete);
         }
      } finally {
         // The save was not set up: keep the section dirty and free the in-flight slot if the saver never got it
         if (!sawProduced) {
            savable.setSaving(false);
            savable.markNeedsSaving();
            // For example, if pushSavingFuture throws, invoked is already true, so the slot is not
            // freed here but the part still ends up dirty and not saving.
            if (!invoked) {
               data.releaseInFlight();
            }
         }
      }
   }

   @Nonnull
   private static final SectionSavingSystem.SaveCall<Ref<ChunkStore>> SAVE_SECTION_CALL = IChunkSaver.Cubic::saveSection;
   @Nonnull
   private static final SectionSavingSystem.SaveCall<EntitySection> SAVE_ENTITY_SECTION_CALL = IChunkSaver.Cubic::saveEntitySection;
   @Nonnull
   private static final SectionSavingSystem.SaveCall<BlockComponentSection> SAVE_BLOCK_COMPONENT_SECTION_CALL = IChunkSaver.Cubic::saveBlockComponentSection;

   @FunctionalInterface
   private interface SaveCall<T> {
      @Nonnull
      CompletableFuture<Void> save(
         @Nonnull IChunkSaver.Cubic cubicSaver,
         int x,
         int y,
         int z,
         @Nonnull Store<ChunkStore> store,
         @Nonnull T target,
         @Nullable Executor completionExecutor,
         @Nullable Runnable onDispatched
      );
   }
}
