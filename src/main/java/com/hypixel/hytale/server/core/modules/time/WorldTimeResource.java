/*
 * Stores one world's game time as an Instant, plus an optional running interpolation. TimeModule's
 * ticking system calls tick on each step. Without an interpolation, the clock advances at the game
 * rate unless the config pauses it; with one, the clock is placed along the line from its start to
 * its target. startDayTimeInterpolation builds that line from a day progress, and
 * cancelInterpolation drops it, leaving the clock where it stands.
 */
package com.hypixel.hytale.server.core.modules.time;

import com.hypixel.hytale.component.Resource;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.time.Duration;
import java.time.Instant;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A world's time of day: a game clock that runs {@link #GAME_SECONDS_PER_SECOND} times faster than real time while
 * the world's config does not pause it, and that can be moved smoothly to a time of day over a number of seconds.
 * The day progress is the fraction of the current game day that has passed (0 at midnight, 0.5 at noon).
 */
public class WorldTimeResource implements Resource<EntityStore> {
   public static final int HOURS_PER_DAY = 24;
   /**
    * 86,400 seconds in a game day.
    */
   public static final long SECONDS_PER_DAY = HOURS_PER_DAY * 3600L;
   public static final double GAME_SECONDS_PER_SECOND = 30.0;
   /** Midday of the first game day, where a new world's clock starts. */
   private static final Instant START = Instant.EPOCH.plusSeconds(SECONDS_PER_DAY / 2L);
   @Nonnull
   private Instant gameTime = START;
   @Nullable
   private WorldTimeResource.Interpolation interpolation;

   @Nonnull
   public static ResourceType<EntityStore, WorldTimeResource> getResourceType() {
      return TimeModule.get().getWorldTimeResourceType();
   }

   @Nonnull
   public Instant getGameTime() {
      return this.gameTime;
   }

   /**
    * The instant of the current game day at the given progress, for example 0.25 for 06:00 of today.
    */
   @Nonnull
   public Instant dayProgressToInstant(double dayProgress) {
      // floorDiv keeps day starts correct before the epoch. Game time at second 100,000 gives a
      // day start of 86,400, and progress 0.25 then maps to second 108,000.
      long dayStart = Math.floorDiv(this.gameTime.getEpochSecond(), SECONDS_PER_DAY) * SECONDS_PER_DAY;
      return Instant.ofEpochSecond(dayStart).plusNanos(Math.round(dayProgress * SECONDS_PER_DAY * 1.0E9));
   }

   /**
    * Moves the clock to the given day progress over the given seconds, forward (to the next such time) or backward
    * (to the previous one). A duration of 0 or less sets it at once. With pauseOnComplete the world's game time is
    * paused once the target is reached. The clock moves while interpolating even if the world's time is paused.
    */
   public void startDayTimeInterpolation(
      double targetDayProgress, float durationSeconds, boolean forward, boolean pauseOnComplete, @Nonnull World world, @Nonnull Store<EntityStore> store
   ) {
      Instant target = this.dayProgressToInstant(targetDayProgress);
      // Picks which day's occurrence to aim at. At progress 0.75, a forward move to 0.25 aims at
      // tomorrow's, 12 game hours ahead, and a backward one aims at today's. A target equal to the
      // current time is kept, which gives an empty span.
      if (forward && target.isBefore(this.gameTime)) {
         target = target.plusSeconds(SECONDS_PER_DAY);
      } else if (!forward && target.isAfter(this.gameTime)) {
         target = target.minusSeconds(SECONDS_PER_DAY);
      }

      // The start is the current game time, so a new call replaces any running interpolation and
      // starts from wherever the clock is now.
      this.interpolation = new WorldTimeResource.Interpolation(this.gameTime, target, Math.max(0.0F, durationSeconds), pauseOnComplete);
      if (durationSeconds <= 0.0F) {
         // A zero tick completes the interpolation at once: t is 1, the clock jumps to the target,
         // and pauseOnComplete applies.
         this.tick(0.0F, world.getWorldConfig());
      }
   }

   public void cancelInterpolation() {
      this.interpolation = null;
   }

   /**
    * Advances the clock by one tick of dt real seconds.
    */
   void tick(float dt, @Nonnull WorldConfig config) {
      WorldTimeResource.Interpolation running = this.interpolation;
      if (running == null) {
         if (!config.isGameTimePaused()) {
            // At 30 game seconds per second, a dt of 0.05 adds 1.5 game seconds.
            this.gameTime = this.gameTime.plusNanos(Math.round(dt * GAME_SECONDS_PER_SECOND * 1.0E9));
         }

         return;
      }

      // Elapsed counts real seconds. The position is recomputed from the start each tick rather
      // than added to, so rounding does not build up.
      running.elapsed += dt;
      double t = running.duration <= 0.0F ? 1.0 : Math.min(1.0, running.elapsed / running.duration);
      long span = Duration.between(running.from, running.to).toNanos();
      // Example: from noon to the next midnight (43,200 s) over 4 s. After 1 s, t is 0.25 and the
      // clock reads 15:00.
      this.gameTime = running.from.plusNanos(Math.round(span * t));
      if (t >= 1.0) {
         this.interpolation = null;
         // Pauses only if the world is not already paused, and marks the config changed after
         // setting the flag.
         if (running.pauseOnComplete && !config.isGameTimePaused()) {
            config.setGameTimePaused(true);
            config.markChanged();
         }
      }
   }

   @Nonnull
   @Override
   public WorldTimeResource clone() {
      WorldTimeResource copy = new WorldTimeResource();
      // Only the game time is copied; the copy has no running interpolation.
      copy.gameTime = this.gameTime;
      return copy;
   }

   /**
    * One move of the clock: fixed endpoints and duration, with the real seconds elapsed counted up
    * by tick.
    */
   private static final class Interpolation {
      private final Instant from;
      private final Instant to;
      private final float duration;
      private final boolean pauseOnComplete;
      private float elapsed;

      private Interpolation(@Nonnull Instant from, @Nonnull Instant to, float duration, boolean pauseOnComplete) {
         this.from = from;
         this.to = to;
         this.duration = duration;
         this.pauseOnComplete = pauseOnComplete;
      }
   }
}
