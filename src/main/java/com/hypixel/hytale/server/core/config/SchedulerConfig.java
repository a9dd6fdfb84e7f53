/*
 * Holds the scheduler's worker-thread count for the server configuration. The codec reads the
 * value as a long, clamps it into 1 to Integer.MAX_VALUE and logs when it had to change it. The
 * setter clamps the same way and, when attached to a server config, marks that config as changed.
 * An unset value reads as 256.
 */
package com.hypixel.hytale.server.core.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.HytaleServerConfig;

import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class SchedulerConfig {
   public static final int DEFAULT_MAX_THREADS = 256;
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   @Nonnull
   public static final Codec<SchedulerConfig> CODEC = BuilderCodec.builder(SchedulerConfig.class, SchedulerConfig::new)
      .append(
         new KeyedCodec<>("MaxThreads", Codec.LONG),
         (o, value) -> o.maxThreads = value != null ? decodeMaxThreads(value) : null,
         o -> o.maxThreads != null ? (long)o.maxThreads : null
      )
      .documentation("The number of worker threads that run scheduled tasks. Must be at least 1. Takes effect on the next server start.")
      .add()
      .build();
   @Nullable
   private Integer maxThreads;
   /**
    * Transient and not touched by the codec, so a decoded instance has no owner until
    * setHytaleServerConfig is called.
    */
   @Nullable
   transient HytaleServerConfig hytaleServerConfig;

   public SchedulerConfig() {
   }

   public SchedulerConfig(@Nonnull HytaleServerConfig hytaleServerConfig) {
      this.hytaleServerConfig = hytaleServerConfig;
   }

   public void setHytaleServerConfig(@Nonnull HytaleServerConfig hytaleServerConfig) {
      this.hytaleServerConfig = hytaleServerConfig;
   }

   public int getMaxThreads() {
      // 256 is the same value as DEFAULT_MAX_THREADS.
      return this.maxThreads != null ? this.maxThreads : 256;
   }

   public void setMaxThreads(int maxThreads) {
      // Since the argument is already an int, the clamp can only raise values below 1, so 0 or -5
      // become 1.
      this.maxThreads = clampMaxThreads(maxThreads);
      // Marking the owner changed is skipped for a detached instance, such as one just built by
      // the codec.
      if (this.hytaleServerConfig != null) {
         this.hytaleServerConfig.markChanged();
      }
   }

   private static int decodeMaxThreads(long maxThreads) {
      int clamped = clampMaxThreads(maxThreads);
      // The int result is compared with the original long, so 5000000000 clamps to 2147483647 and
      // 0 clamps to 1, and both log a warning.
      if (clamped != maxThreads) {
         LOGGER.at(Level.WARNING).log("Scheduler.MaxThreads %s is out of range, using %s", maxThreads, clamped);
      }

      return clamped;
   }

   private static int clampMaxThreads(long maxThreads) {
      // With long bounds the clamp returns a long, which is already within int range, so the cast
      // cannot change its value.
      return (int)Math.clamp(maxThreads, 1L, 2147483647L);
   }
}
