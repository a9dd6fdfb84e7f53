/*
 * Base resource of an unloading system. tick counts a countdown down by the frame time and reports
 * true once per poll interval, then restarts the countdown. The tracker list and pollCount are
 * public for the system to fill and read during a poll.
 */
package com.hypixel.hytale.server.core.universe.world.storage.component;

import com.hypixel.hytale.component.Resource;
import com.hypixel.hytale.server.core.modules.entity.player.ChunkTracker;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.ArrayList;
import java.util.List;

/**
 * State of an unloading system: a countdown that lets it poll once per interval, the player chunk trackers gathered
 * for the current poll, and the poll count of this tick.
 */
public abstract class UnloadingSystemData implements Resource<ChunkStore> {
   public static final float POLL_INTERVAL_SECONDS = 1.0F;
   public final List<ChunkTracker> chunkTrackers = new ArrayList<>();
   public int pollCount = 1;
   /**
    * Seconds left until the next poll; the no-argument constructor starts it at one full interval.
    */
   protected float time;

   public UnloadingSystemData() {
      this(POLL_INTERVAL_SECONDS);
   }

   public UnloadingSystemData(float time) {
      this.time = time;
   }

   @Override
   public abstract Resource<ChunkStore> clone();

   /**
    * Counts down; true once per interval, when the countdown starts over.
    */
   public boolean tick(float dt) {
      this.time -= dt;
      if (this.time > 0.0F) {
         return false;
      } else {
         // The overshoot carries into the next interval: with time 0.1 and dt 0.3, time goes to
         // -0.2 and then 0.8, so the next poll comes 0.8 s later.
         this.time += POLL_INTERVAL_SECONDS;
         if (this.time <= 0.0F) {
            // A gap longer than one interval gives a single poll, not a burst: from 0.1 with dt
            // 2.5, time reaches -1.4 after the add and is reset to 1.0.
            this.time = POLL_INTERVAL_SECONDS;
         }

         return true;
      }
   }
}
