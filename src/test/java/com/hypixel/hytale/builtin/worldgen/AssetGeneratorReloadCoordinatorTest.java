/*
 * Drives an AssetGeneratorReloadCoordinator with fake parts: a scheduler that records tasks
 * instead of running them, a rebuild supplier that returns futures the test completes by hand, and
 * a list that records each coalesced count. The test then checks how schedule calls, delayed
 * drains and finished rebuilds interleave.
 */
package com.hypixel.hytale.builtin.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * Reload events are coalesced into one delayed rebuild, and events during a rebuild trigger one
 * more.
 */
class AssetGeneratorReloadCoordinatorTest {
   @Test
   void coalescesEventsIntoOneRebuildAndRepeatsForLaterOnes() {
      List<Runnable> scheduled = new ArrayList<>();
      List<CompletableFuture<Void>> rebuilds = new ArrayList<>();
      List<Integer> coalesced = new ArrayList<>();
      // Every task must be scheduled with the 200 ms delay given here; the scheduler only stores
      // it, so the test decides when it runs.
      AssetGeneratorReloadCoordinator coordinator = new AssetGeneratorReloadCoordinator(200L, (task, delay) -> {
         assertEquals(200L, delay);
         scheduled.add(task);
      }, () -> {
         CompletableFuture<Void> rebuild = new CompletableFuture<>();
         rebuilds.add(rebuild);
         return rebuild;
      }, coalesced::add);

      coordinator.schedule();
      coordinator.schedule();
      coordinator.schedule();
      // Three calls before the drain runs leave a single scheduled task.
      assertEquals(1, scheduled.size());
      scheduled.get(0).run();
      assertEquals(1, rebuilds.size());
      // Running the drain starts one rebuild and reports that it coalesced the 3 events.
      assertEquals(List.of(3), coalesced);

      // While the rebuild runs, new events wait for it instead of scheduling a second drain.
      coordinator.schedule();
      assertEquals(1, scheduled.size());
      rebuilds.get(0).complete(null);
      // Completing the rebuild schedules the drain for the event that arrived while it ran.
      assertEquals(2, scheduled.size());
      scheduled.get(1).run();
      assertEquals(2, rebuilds.size());
      // The second drain starts a second rebuild, but the coalesced list still holds only the 3
      // from the first drain.
      assertEquals(List.of(3), coalesced);
   }
}
