/*
 * Holds one Instant per entity store. It starts at the real time of construction and moves forward
 * only through advance, which TimeModule's ticking system calls with each tick's time step. clone
 * copies the Instant into a new resource.
 */
package com.hypixel.hytale.server.core.modules.time;

import com.hypixel.hytale.component.Resource;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Instant;

import javax.annotation.Nonnull;

/**
 * A world's game clock: it starts at the wall-clock time the world's entity store is made and advances by each
 * tick's time step.
 */
public class TimeResource implements Resource<EntityStore> {
   @Nonnull
   private Instant now;

   @Nonnull
   public static ResourceType<EntityStore, TimeResource> getResourceType() {
      return TimeModule.get().getTimeResourceType();
   }

   public TimeResource() {
      this(Instant.now());
   }

   private TimeResource(@Nonnull Instant now) {
      this.now = now;
   }

   @Nonnull
   public Instant getNow() {
      return this.now;
   }

   /**
    * Package-private, so only code in this package, such as TimeModule's system, moves the clock.
    */
   void advance(float dt) {
      // Converts seconds to nanoseconds with the fraction truncated: a dt of 0.05 adds 50,000,000
      // ns.
      this.now = this.now.plusNanos((long) (dt * 1.0E9));
   }

   @Nonnull
   @Override
   public TimeResource clone() {
      return new TimeResource(this.now);
   }
}
