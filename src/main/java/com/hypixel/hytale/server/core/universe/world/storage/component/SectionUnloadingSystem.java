/*
 * Ticks over chunk-store sections and decides for each one whether to keep it, mark it non-ticking
 * or unload it. Each gated tick first gathers every player's ChunkTracker from the entity store
 * into the shared Data resource. It then runs tryUnload in parallel over all ChunkSection
 * entities, which judges each section's visibility against those trackers and hands the facts to
 * poll. The poll count, meaning how far counters advance per pass, rises once heap use passes 0.85
 * of the maximum. Last, the trackers' view spheres are passed to the world's absent-section
 * polling and to each ChunkGrid's.
 */
package com.hypixel.hytale.server.core.universe.world.storage.component;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Resource;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.RunWhenPausedSystem;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.server.core.modules.entity.player.ChunkTracker;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EntitySection;
import com.hypixel.hytale.server.core.universe.world.events.ecs.SectionUnloadEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.storage.ViewSphere;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

public class SectionUnloadingSystem extends TickingSystem<ChunkStore> implements RunWhenPausedSystem<ChunkStore> {
   /**
    * Fraction of the maximum heap above which pollCount rises past 1; the span from here up to 1.0
    * is scaled onto DESPERATE_UNLOAD_MAX_POLL_COUNT.
    */
   public static final double DESPERATE_UNLOAD_RAM_USAGE_THRESHOLD = 0.85;
   public static final int DESPERATE_UNLOAD_MAX_POLL_COUNT = 3;

   public SectionUnloadingSystem() {
   }

   @Override
   public void tick(float dt, int systemIndex, @Nonnull Store<ChunkStore> store) {
      Data data = store.getResource(ChunkStore.SECTION_UNLOAD_RESOURCE);
      World world = store.getExternalData().getWorld();
      // When the world config forbids unloading, nothing runs at all, not even absent-section
      // polling.
      if (world.getWorldConfig().canUnloadChunks()) {
         int pollCount = 1;
         Runtime runtime = Runtime.getRuntime();
         // Heap in use as a fraction of the JVM's maximum heap.
         double percentOfRAMUsed = (double)(runtime.totalMemory() - runtime.freeMemory()) / runtime.maxMemory();
         if (percentOfRAMUsed > 0.85) {
            // Maps 0.85..1.0 onto 0..1. For example, 92% used gives 0.07/0.15 ≈ 0.47, times 3 is
            // 1.4, and ceil gives 2 polls; 100% used gives 3. Math.max keeps the result at least
            // 1.
            double desperatePercent = (percentOfRAMUsed - 0.85) / 0.15000000000000002;
            pollCount = Math.max(MathUtil.ceil(3.0 * desperatePercent), 1);
         }

         // Stored on the shared resource so that tryUnload and the ChunkGrid lambda read the same
         // value; it is set on every tick, even when data.tick returns false.
         data.pollCount = pollCount;
         if (data.tick(dt)) {
            // The tracker list must be rebuilt before tryUnload runs, because visibility is judged
            // only against this list.
            data.chunkTrackers.clear();
            world.getEntityStore().getStore().forEachChunk(ChunkTracker.getComponentType(), SectionUnloadingSystem::collectTrackers);
            // Parallel pass; any structural change is deferred through the command buffer instead
            // of happening during iteration.
            store.forEachEntityParallel(null, ChunkSection.getComponentType(), SectionUnloadingSystem::tryUnload);
            List<ViewSphere> views = new ArrayList<>(data.chunkTrackers.size());

            for (ChunkTracker chunkTracker : data.chunkTrackers) {
               ViewSphere view = chunkTracker.getViewSphere();
               // Trackers without a view sphere are left out of absent-section polling but still
               // counted for visibility above.
               if (view != null) {
                  views.add(view);
               }
            }

            store.getExternalData().pollAbsentSections(views, pollCount);
            store.forEachChunk(ChunkGrid.getComponentType(), (archetypeChunk, buffer) -> {
               for (int index = 0; index < archetypeChunk.size(); index++) {
                  ChunkGrid chunkGridComponent = archetypeChunk.getComponent(index, ChunkGrid.getComponentType());
                  chunkGridComponent.pollAbsentSections(views, data.pollCount);
               }
            });
         }
      }
   }

   /**
    * Gathers what poll needs for one section: its visibility across all collected trackers,
    * whether it or its entity or block-component section is saving or needs saving, and whether it
    * must stay loaded by its own flag or by the configured keep-loaded region.
    */
   public static void tryUnload(
      int index, @Nonnull ArchetypeChunk<ChunkStore> archetypeChunk, @Nonnull CommandBuffer<ChunkStore> commandBuffer
   ) {
      ChunkSection chunkSection = archetypeChunk.getComponent(index, ChunkSection.getComponentType());
      assert chunkSection != null;

      int sectionX = chunkSection.getX();
      int sectionY = chunkSection.getY();
      int sectionZ = chunkSection.getZ();
      Data data = commandBuffer.getResource(ChunkStore.SECTION_UNLOAD_RESOURCE);
      ChunkTracker.ChunkVisibility sectionVisibility = getSectionVisibility(data.chunkTrackers, sectionX, sectionY, sectionZ);
      EntitySection entitySection = archetypeChunk.getComponent(index, EntitySection.getComponentType());
      BlockComponentSection blockComponentSection = archetypeChunk.getComponent(index, BlockComponentSection.getComponentType());
      boolean needsSaving = chunkSection.needsSaving()
         || chunkSection.isSaving()
         || entitySection != null && (entitySection.needsSaving() || entitySection.isSaving())
         || blockComponentSection != null && (blockComponentSection.needsSaving() || blockComponentSection.isSaving());
      Box keepLoadedRegion = commandBuffer.getExternalData().getWorld().getWorldConfig().getChunkConfig().getKeepLoadedRegion();
      boolean keepLoaded = chunkSection.shouldKeepLoaded()
         || keepLoadedRegion != null && isSectionInRegion(keepLoadedRegion, sectionX, sectionY, sectionZ);
      // A section counts as ticking unless its archetype already holds the non-ticking marker
      // component.
      boolean ticking = !archetypeChunk.getArchetype().contains(ChunkStore.REGISTRY.getNonTickingComponentType());
      Ref<ChunkStore> sectionRef = archetypeChunk.getReferenceTo(index);
      SectionUnloadingSystem.Poll poll = poll(chunkSection, sectionVisibility, keepLoaded, needsSaving, ticking, data.pollCount);
      if (poll == SectionUnloadingSystem.Poll.STOP_TICKING) {
         // Deferred, so the marker is added after the parallel pass finishes.
         commandBuffer.run(s -> s.ensureComponent(sectionRef, ChunkStore.REGISTRY.getNonTickingComponentType()));
      }

      if (poll == SectionUnloadingSystem.Poll.UNLOAD) {
         SectionUnloadEvent event = new SectionUnloadEvent(chunkSection);
         commandBuffer.invoke(sectionRef, event);
         // Listeners may veto the unload, and they can also ask for the section's keep-alive to be
         // reset.
         if (event.isCancelled()) {
            if (event.willResetKeepAlive()) {
               chunkSection.resetKeepAlive();
            }
         } else {
            commandBuffer.run(s -> s.getExternalData().removeSection(sectionRef, RemoveReason.UNLOAD));
         }
      }
   }

   /**
    * HOT resets both timers and keeps the section. COLD, or any keepLoaded section, resets
    * keep-alive and stops ticking once the active timer polled by pollCount reaches zero.
    * Otherwise, the section stays while keep-alive polls above zero. After that, a pending save
    * makes it non-ticking, or just keeps it if it is already non-ticking, and it unloads only once
    * nothing needs saving.
    */
   @Nonnull
   static SectionUnloadingSystem.Poll poll(
      @Nonnull ChunkSection section,
      @Nonnull ChunkTracker.ChunkVisibility visibility,
      boolean keepLoaded,
      boolean needsSaving,
      boolean ticking,
      int pollCount
   ) {
      if (visibility == ChunkTracker.ChunkVisibility.HOT) {
         section.resetKeepAlive();
         section.resetActiveTimer();
         return SectionUnloadingSystem.Poll.KEEP;
      } else {
         if (visibility != ChunkTracker.ChunkVisibility.COLD && !keepLoaded) {
            if (section.pollKeepAlive(pollCount) > 0) {
               return SectionUnloadingSystem.Poll.KEEP;
            }

            if (needsSaving) {
               return ticking ? SectionUnloadingSystem.Poll.STOP_TICKING : SectionUnloadingSystem.Poll.KEEP;
            }
         } else {
            section.resetKeepAlive();
            return ticking && section.pollActiveTimer(pollCount) <= 0 ? SectionUnloadingSystem.Poll.STOP_TICKING : SectionUnloadingSystem.Poll.KEEP;
         }

         return SectionUnloadingSystem.Poll.UNLOAD;
      }
   }

   /**
    * Region bounds are converted with ChunkUtil.chunkCoordinate and compared inclusively on all
    * three axes.
    */
   static boolean isSectionInRegion(@Nonnull Box region, int x, int y, int z) {
      return x >= ChunkUtil.chunkCoordinate(region.min.x)
         && x <= ChunkUtil.chunkCoordinate(region.max.x)
         && y >= ChunkUtil.chunkCoordinate(region.min.y)
         && y <= ChunkUtil.chunkCoordinate(region.max.y)
         && z >= ChunkUtil.chunkCoordinate(region.min.z)
         && z <= ChunkUtil.chunkCoordinate(region.max.z);
   }

   /**
    * Any HOT tracker ends the scan at once; otherwise COLD from any tracker beats NONE. An empty
    * list yields NONE, so with no players every section takes poll's NONE path unless kept loaded.
    */
   public static ChunkTracker.ChunkVisibility getSectionVisibility(@Nonnull List<ChunkTracker> playerChunkTrackers, int x, int y, int z) {
      boolean isVisible = false;

      for (ChunkTracker chunkTracker : playerChunkTrackers) {
         switch (chunkTracker.getSectionVisibility(x, y, z)) {
            case HOT:
               return ChunkTracker.ChunkVisibility.HOT;
            case COLD:
               isVisible = true;
         }
      }

      return isVisible ? ChunkTracker.ChunkVisibility.COLD : ChunkTracker.ChunkVisibility.NONE;
   }

   /**
    * Called per archetype chunk of the entity store; it appends every ChunkTracker into the chunk
    * store's Data resource, which tick cleared just before.
    */
   private static void collectTrackers(
      @Nonnull ArchetypeChunk<EntityStore> archetypeChunk, @Nonnull CommandBuffer<EntityStore> commandBuffer
   ) {
      Store<ChunkStore> chunkStore = commandBuffer.getExternalData().getWorld().getChunkStore().getStore();
      Data data = chunkStore.getResource(ChunkStore.SECTION_UNLOAD_RESOURCE);

      for (int index = 0; index < archetypeChunk.size(); index++) {
         ChunkTracker chunkTracker = archetypeChunk.getComponent(index, ChunkTracker.getComponentType());
         data.chunkTrackers.add(chunkTracker);
      }
   }

   static enum Poll {
      KEEP,
      STOP_TICKING,
      UNLOAD;

      private Poll() {
      }
   }

   public static class Data extends UnloadingSystemData {
      public Data() {
      }

      public Data(float time) {
         super(time);
      }

      @Override
      @Nonnull
      public Resource<ChunkStore> clone() {
         // Only time is carried into the clone.
         return new SectionUnloadingSystem.Data(this.time);
      }
   }
}
