/*
 * Decides what happens when a world is removed because of an exception: nothing, a server
 * shutdown, or a series of delayed reloads. onRemoveWorld resolves a policy from per-world and
 * server defaults, and for reloads keeps one RecoveryState per lowercased world name.
 * scheduleReload counts attempts within a crash window and schedules reloadNow; a failed load
 * reaches onReloadComplete, which schedules the next attempt. Each step locks the state and first
 * checks that it is still the one mapped to the key, so clearState or giving up halts every later
 * step.
 */
package com.hypixel.hytale.server.core.universe;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Constants;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.HytaleServerConfig;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ShutdownReason;
import com.hypixel.hytale.server.core.config.CrashRecoveryConfig;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldCrashRecovery;
import com.hypixel.hytale.server.core.universe.world.events.RemoveWorldEvent;

import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class WorldCrashRecoveryHandler {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   /**
    * Five minutes; scheduleReload widens it by the policy's retry delay.
    */
   static final long CRASH_WINDOW_NANOS = Duration.ofMinutes(5L).toNanos();
   private final Universe universe;
   /**
    * Keyed by lowercase name, so names that differ only in case share one recovery sequence.
    */
   private final ConcurrentHashMap<String, WorldCrashRecoveryHandler.RecoveryState> states = new ConcurrentHashMap<>();

   WorldCrashRecoveryHandler(@Nonnull Universe universe) {
      this.universe = universe;
   }

   void onRemoveWorld(@Nonnull RemoveWorldEvent event) {
      World world = event.getWorld();
      String key = world.getName().toLowerCase(Locale.ROOT);
      // Any non-exceptional removal ends recovery for this name and cancels a pending reload.
      if (event.getRemovalReason() != RemoveWorldEvent.RemovalReason.EXCEPTIONAL) {
         this.clearState(key);
      } else {
         WorldCrashRecoveryHandler.ResolvedPolicy policy = this.resolve(world);
         // A null policy occurs for a non-default world without its own crash-recovery config, or
         // when the server config is unavailable.
         if (policy != null && policy.mode() != WorldCrashRecovery.None) {
            if (policy.mode() == WorldCrashRecovery.Shutdown) {
               LOGGER.at(Level.WARNING).log("World '%s' crashed, shutting down the server", world.getName());
               HytaleServer.get()
                  .shutdownServer(
                     ShutdownReason.CRASH
                        .withMessage(Message.translation("server.general.disconnect.worldCrashedShutdown").param("world", world.getName()))
                  );
            } else if (world.getWorldConfig().isDeleteOnRemove()) {
               LOGGER.at(Level.INFO).log("Skipping reload of crashed world '%s' because it is set to delete on remove", world.getName());
               this.clearState(key);
            } else {
               WorldCrashRecoveryHandler.RecoveryState state = this.states.computeIfAbsent(key, k -> new WorldCrashRecoveryHandler.RecoveryState());
               synchronized (state) {
                  // clearState or a give-up may have removed this state between the lookup and the
                  // lock; a stale state must not schedule anything.
                  if (this.states.get(key) != state) {
                     return;
                  }

                  // While a load is in flight, onReloadComplete decides the next step, so a
                  // removal reported in the meantime adds no attempt.
                  if (state.loading) {
                     return;
                  }

                  this.scheduleReload(world.getName(), key, state, policy);
               }
            }
         }
      }
   }

   /**
    * Example: with default world "lobby" and no per-world config, lobby gets the server default
    * policy and any other world gets null; a per-world config without a mode uses defaultWorldMode
    * for lobby and Reload for other worlds.
    */
   @Nullable
   private WorldCrashRecoveryHandler.ResolvedPolicy resolve(@Nonnull World world) {
      HytaleServerConfig config = HytaleServer.get().getConfig();
      if (config == null) {
         return null;
      } else {
         String defaultWorld = config.getDefaults().getWorld();
         boolean isDefaultWorld = defaultWorld != null && defaultWorld.equalsIgnoreCase(world.getName());
         CrashRecoveryConfig perWorld = world.getWorldConfig().getCrashRecovery();
         if (perWorld != null) {
            WorldCrashRecovery mode = perWorld.getMode();
            if (mode == null) {
               mode = isDefaultWorld ? defaultWorldMode(config) : WorldCrashRecovery.Reload;
            }

            return WorldCrashRecoveryHandler.ResolvedPolicy.of(perWorld, mode);
         } else {
            return isDefaultWorld
               ? WorldCrashRecoveryHandler.ResolvedPolicy.of(config.getDefaults().getCrashRecovery(), defaultWorldMode(config))
               : null;
         }
      }
   }

   /**
    * Uses the server default mode if set, otherwise None in singleplayer and Reload elsewhere.
    */
   @Nonnull
   private static WorldCrashRecovery defaultWorldMode(@Nonnull HytaleServerConfig config) {
      WorldCrashRecovery serverMode = config.getDefaults().getCrashRecovery().getMode();
      if (serverMode != null) {
         return serverMode;
      } else {
         return Constants.SINGLEPLAYER ? WorldCrashRecovery.None : WorldCrashRecovery.Reload;
      }
   }

   private void scheduleReload(
      @Nonnull String name, @Nonnull String key, @Nonnull WorldCrashRecoveryHandler.RecoveryState state, @Nonnull WorldCrashRecoveryHandler.ResolvedPolicy policy
   ) {
      // Only one reload is pending per world; a new crash replaces it.
      if (state.pending != null) {
         state.pending.cancel(false);
         state.pending = null;
      }

      long now = System.nanoTime();
      // Crashes farther apart than the window (plus the retry delay) start a new attempt count
      long window = CRASH_WINDOW_NANOS + TimeUnit.SECONDS.toNanos(policy.retryDelaySeconds());
      // A fresh state gets 1 either way, since attempts starts at 0. With a 10 s delay the window
      // is 5 min 10 s: crashes or failed reloads at 0, 20 and 40 s count as 1, 2 and 3, and with
      // maxAttempts 3 the next one gives up.
      state.attempts = now - state.lastCrashNanos > window ? 1 : state.attempts + 1;
      state.lastCrashNanos = now;
      if (state.attempts > policy.maxAttempts()) {
         LOGGER.at(Level.WARNING).log("Gave up recovering world '%s' after %d reload attempt(s)", name, policy.maxAttempts());
         // A later crash creates a new state and starts again at attempt 1.
         this.states.remove(key);
         this.applyFallback(name, policy.fallback());
      } else {
         LOGGER.at(Level.INFO)
            .log("Reloading crashed world '%s' in %d second(s) (attempt %d of %d)", name, policy.retryDelaySeconds(), state.attempts, policy.maxAttempts());
         state.pending = this.universe
            .getTaskRegistry()
            .schedule(() -> this.reloadNow(name, key, policy), policy.retryDelaySeconds(), TimeUnit.SECONDS);
      }
   }

   private void reloadNow(@Nonnull String name, @Nonnull String key, @Nonnull WorldCrashRecoveryHandler.ResolvedPolicy policy) {
      // Runs when the delay expires; if the state was removed or replaced in the meantime, it does
      // nothing.
      WorldCrashRecoveryHandler.RecoveryState state = this.states.get(key);
      if (state != null) {
         synchronized (state) {
            if (this.states.get(key) != state) {
               return;
            }

            state.pending = null;
            if (HytaleServer.get().isShuttingDown()) {
               this.states.remove(key);
               return;
            }

            if (this.universe.getWorld(name) != null) {
               LOGGER.at(Level.INFO).log("World '%s' is already loaded, crash recovery superseded", name);
               this.states.remove(key);
               return;
            }

            // Set before loadWorld so that onRemoveWorld ignores removals until onReloadComplete
            // clears the flag.
            state.loading = true;

            try {
               this.universe.loadWorld(name).whenComplete((world, throwable) -> this.onReloadComplete(name, key, policy, throwable));
            } catch (Throwable t) {
               // Failing to start the load counts as another attempt.
               state.loading = false;
               LOGGER.at(Level.WARNING).withCause(t).log("Failed to start reload of crashed world '%s'", name);
               this.scheduleReload(name, key, state, policy);
            }
         }
      }
   }

   /**
    * On success the state is kept, so a crash within the window continues the count instead of
    * restarting it.
    */
   private void onReloadComplete(@Nonnull String name, @Nonnull String key, @Nonnull WorldCrashRecoveryHandler.ResolvedPolicy policy, @Nullable Throwable throwable) {
      WorldCrashRecoveryHandler.RecoveryState state = this.states.get(key);
      if (state != null) {
         synchronized (state) {
            if (this.states.get(key) != state) {
               return;
            }

            state.loading = false;
            if (HytaleServer.get().isShuttingDown()) {
               this.states.remove(key);
               return;
            }

            if (throwable != null) {
               LOGGER.at(Level.WARNING).withCause(throwable).log("Failed to reload crashed world '%s'", name);
               this.scheduleReload(name, key, state, policy);
            } else {
               LOGGER.at(Level.INFO).log("Reloaded crashed world '%s'", name);
            }

            return;
         }
      }
   }

   private void clearState(@Nonnull String key) {
      // Removal comes first, so any step that later takes this state's lock sees it is no longer
      // mapped and stops.
      WorldCrashRecoveryHandler.RecoveryState state = this.states.remove(key);
      if (state != null) {
         synchronized (state) {
            if (state.pending != null) {
               state.pending.cancel(false);
               state.pending = null;
            }
         }
      }
   }

   private void applyFallback(@Nonnull String name, @Nonnull WorldCrashRecovery fallback) {
      // Any fallback other than Shutdown only logs, and the world stays unloaded.
      if (fallback == WorldCrashRecovery.Shutdown) {
         LOGGER.at(Level.WARNING).log("World '%s' did not recover, shutting down the server", name);
         HytaleServer.get()
            .shutdownServer(ShutdownReason.CRASH.withMessage(Message.translation("server.general.disconnect.worldNotRecovered").param("world", name)));
      } else {
         LOGGER.at(Level.WARNING).log("World '%s' did not recover, the server is left without it", name);
      }
   }

   /**
    * Per-world counters, read and written only while holding this instance's monitor.
    */
   private static final class RecoveryState {
      private int attempts;
      private long lastCrashNanos;
      private boolean loading;
      @Nullable
      private ScheduledFuture<?> pending;
   }

   private record ResolvedPolicy(@Nonnull WorldCrashRecovery mode, int maxAttempts, int retryDelaySeconds, @Nonnull WorldCrashRecovery fallback) {
      @Nonnull
      private static WorldCrashRecoveryHandler.ResolvedPolicy of(@Nonnull CrashRecoveryConfig config, @Nonnull WorldCrashRecovery mode) {
         return new WorldCrashRecoveryHandler.ResolvedPolicy(
            mode, config.getMaxAttempts(), config.getRetryDelaySeconds(), config.getFallback()
         );
      }
   }
}
