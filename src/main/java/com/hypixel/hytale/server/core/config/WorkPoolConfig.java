/*
 * Holds the worker-pool settings from the server config: an optional thread count, a share for
 * each work band and a weight for each named bucket. The codec clamps every value as it decodes
 * and logs a warning when it had to change one. Settings left unset fall back to a Profile, which
 * derives thread count and band shares from the processor count, singleplayer mode and Apple
 * Silicon. applyTo copies band shares and bucket weights into a WorkPool, and reset clears all
 * settings, marks the owning config changed and writes the defaults back into the pool. Setters
 * swap in fresh unmodifiable maps through volatile fields, so readers always see a whole map.
 */
package com.hypixel.hytale.server.core.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.codec.codecs.map.Object2FloatMapCodec;
import com.hypixel.hytale.common.util.SystemUtil;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Constants;
import com.hypixel.hytale.server.core.HytaleServerConfig;
import com.hypixel.hytale.server.core.work.WorkBand;
import com.hypixel.hytale.server.core.work.WorkPool;

import it.unimi.dsi.fastutil.objects.Object2FloatArrayMap;
import it.unimi.dsi.fastutil.objects.Object2FloatMap;
import it.unimi.dsi.fastutil.objects.Object2FloatMaps;

import java.util.Iterator;
import java.util.Objects;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class WorkPoolConfig {
   private static final int MIN_DEFAULT_MAX_THREADS = 2;
   private static final int FREE_PROCESSORS = 1;
   private static final int APPLE_SINGLEPLAYER_FREE_PROCESSORS = 2;
   private static final float URGENT_SHARE = 1.0F;
   private static final float PLAYER_SHARE = 0.8F;
   private static final float APPLE_SINGLEPLAYER_NORMAL_SHARE = 0.6F;
   private static final float SINGLEPLAYER_LOW_SHARE = 0.25F;
   private static final float DEDICATED_LOW_SHARE = 0.8F;
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   /**
    * On decode each value goes through a clamping helper, and a null map becomes the empty map so
    * the fields stay non-null; on encode an unset thread count and empty maps are written as null,
    * so defaults are not saved into the file.
    */
   @Nonnull
   public static final Codec<WorkPoolConfig> CODEC = BuilderCodec.builder(WorkPoolConfig.class, WorkPoolConfig::new)
      .append(new KeyedCodec<>("MaxThreads", Codec.LONG), (o, v) -> o.maxThreads = v != null ? decodeMaxThreads(v) : null, o -> toLongOrNull(o.maxThreads))
      .documentation(
         "The number of worker threads for heavy background work, such as world generation. Must be at least 1 and at most two times the number of processors. If absent, the server uses all processors but one. Singleplayer on Apple Silicon uses all processors but two. The default is at least 2."
      )
      .add()
      .append(
         new KeyedCodec<>("BandShares", new Object2FloatMapCodec<>(new EnumCodec<>(WorkBand.class), Object2FloatArrayMap::new, false)),
         (o, v) -> o.bandShares = v != null ? decodeBandShares(v) : Object2FloatMaps.emptyMap(),
         o -> nullIfEmpty(o.bandShares)
      )
      .documentation(
         "The part of the worker threads that the work of a band and of all less urgent bands can use together, from 0.01 to 1. The bands are Urgent, High, Normal and Low. A share below 1 keeps worker threads free for more urgent work. If a band is absent, a dedicated server uses 1 for Urgent and 0.8 for High, Normal and Low. Singleplayer uses 1 for Urgent, 0.8 for High and Normal, and 0.25 for Low. Singleplayer on Apple Silicon uses 0.6 for Normal."
      )
      .add()
      .append(
         new KeyedCodec<>("BucketWeights", new Object2FloatMapCodec<>(Codec.STRING, Object2FloatArrayMap::new, false)),
         (o, v) -> o.bucketWeights = v != null ? decodeBucketWeights(v) : Object2FloatMaps.emptyMap(),
         o -> nullIfEmpty(o.bucketWeights)
      )
      .documentation(
         "The weight of each work bucket, from 0.01 to 100. A free worker thread goes to the bucket with the fewest running items for its weight. When one worker thread can start work, the buckets take turns by starts in the ratio of their weights. If a bucket is absent, the server uses the weight that the owner of the bucket gave."
      )
      .add()
      .build();
   /**
    * Null means no count was configured, and getMaxThreads then falls back to the profile or to
    * getDefaultMaxThreads.
    */
   @Nullable
   private volatile Integer maxThreads;
   /**
    * Holds only the bands named in the config; applyTo fills the other bands from the profile.
    */
   @Nonnull
   private volatile Object2FloatMap<WorkBand> bandShares = Object2FloatMaps.emptyMap();
   /**
    * Bucket names form no fixed set, and applyTo sets only the buckets listed here.
    */
   @Nonnull
   private volatile Object2FloatMap<String> bucketWeights = Object2FloatMaps.emptyMap();
   /**
    * Receives markChanged after each setter and after reset; while it is null, changes are not
    * reported.
    */
   @Nullable
   transient HytaleServerConfig hytaleServerConfig;
   /**
    * Null until setProfile is called; until then getMaxThreads uses the dedicated-server default
    * and applyTo leaves unlisted bands as the pool has them.
    */
   @Nullable
   private volatile transient WorkPoolConfig.Profile profile;

   public WorkPoolConfig() {
   }

   public WorkPoolConfig(@Nonnull HytaleServerConfig hytaleServerConfig) {
      this.hytaleServerConfig = hytaleServerConfig;
   }

   /**
    * Always uses the dedicated-server profile, whatever the real mode: 8 processors give max(2, 7)
    * = 7 threads, and 1 or 2 processors give 2.
    */
   public static int getDefaultMaxThreads() {
      return WorkPoolConfig.Profile.of(false, false, Runtime.getRuntime().availableProcessors()).maxThreads();
   }

   public void setHytaleServerConfig(@Nonnull HytaleServerConfig hytaleServerConfig) {
      this.hytaleServerConfig = hytaleServerConfig;
   }

   public void setProfile(@Nonnull WorkPoolConfig.Profile profile) {
      this.profile = Objects.requireNonNull(profile, "profile");
   }

   public int getMaxThreads() {
      // Reads the volatile field once so that the null check and the return see the same value.
      Integer configured = this.maxThreads;
      if (configured != null) {
         return configured;
      } else {
         WorkPoolConfig.Profile defaults = this.profile;
         return defaults != null ? defaults.maxThreads() : getDefaultMaxThreads();
      }
   }

   public synchronized void setMaxThreads(int maxThreads) {
      // Only the clamped value is stored, so getMaxThreads returns the clamped count and never the
      // raw argument.
      this.maxThreads = WorkPool.clampMaxThreads(maxThreads);
      if (this.hytaleServerConfig != null) {
         this.hytaleServerConfig.markChanged();
      }
   }

   @Nonnull
   public Object2FloatMap<WorkBand> getBandShares() {
      return this.bandShares;
   }

   public synchronized void setBandShare(@Nonnull WorkBand band, float share) {
      // Copy-on-write: a new map is built and published in a single volatile write, and
      // synchronized keeps two concurrent setters from dropping each other's entry.
      Object2FloatArrayMap<WorkBand> changed = new Object2FloatArrayMap<>(this.bandShares);
      changed.put(band, WorkPool.clampBandShare(share));
      this.bandShares = Object2FloatMaps.unmodifiable(changed);
      if (this.hytaleServerConfig != null) {
         this.hytaleServerConfig.markChanged();
      }
   }

   @Nonnull
   public Object2FloatMap<String> getBucketWeights() {
      return this.bucketWeights;
   }

   public synchronized void setBucketWeight(@Nonnull String bucketName, float weight) {
      Object2FloatArrayMap<String> changed = new Object2FloatArrayMap<>(this.bucketWeights);
      changed.put(bucketName, WorkPool.clampBucketWeight(weight));
      this.bucketWeights = Object2FloatMaps.unmodifiable(changed);
      if (this.hytaleServerConfig != null) {
         this.hytaleServerConfig.markChanged();
      }
   }

   /**
    * For each band, a configured share wins, then the profile share; with neither, the pool's
    * share is left alone. The thread count is not pushed here.
    */
   public void applyTo(@Nonnull WorkPool pool) {
      Object2FloatMap<WorkBand> shares = this.bandShares;
      WorkPoolConfig.Profile defaults = this.profile;

      for(WorkBand band : WorkBand.values()) {
         if (shares.containsKey(band)) {
            pool.setBandShare(band, shares.getFloat(band));
         } else if (defaults != null) {
            pool.setBandShare(band, defaults.bandShare(band));
         }
      }

      Iterator<Object2FloatMap.Entry<String>> iterator = this.bucketWeights.object2FloatEntrySet().iterator();

      while(iterator.hasNext()) {
         Object2FloatMap.Entry<String> entry = iterator.next();
         pool.setBucketWeight(entry.getKey(), entry.getFloatValue());
      }
   }

   /**
    * Unlike applyTo, this also sets the pool's thread count, and a band with no profile share gets
    * WorkPool's own default instead of being skipped.
    */
   public synchronized void reset(@Nonnull WorkPool pool) {
      this.maxThreads = null;
      this.bandShares = Object2FloatMaps.emptyMap();
      this.bucketWeights = Object2FloatMaps.emptyMap();
      if (this.hytaleServerConfig != null) {
         this.hytaleServerConfig.markChanged();
      }

      WorkPoolConfig.Profile defaults = this.profile;
      // maxThreads was cleared above, so this passes the profile or global default, not the old
      // configured count.
      pool.setMaxThreads(this.getMaxThreads());

      for(WorkBand band : WorkBand.values()) {
         pool.setBandShare(band, defaults != null ? defaults.bandShare(band) : WorkPool.getDefaultBandShare(band));
      }

      // The configured weights were cleared, so the pool drops its bucket overrides as well.
      pool.resetBucketWeights();
   }

   @Nonnull
   private static Object2FloatMap<WorkBand> decodeBandShares(@Nonnull Object2FloatMap<WorkBand> shares) {
      Object2FloatArrayMap<WorkBand> decoded = new Object2FloatArrayMap<>(shares.size());
      Iterator<Object2FloatMap.Entry<WorkBand>> iterator = shares.object2FloatEntrySet().iterator();

      while(iterator.hasNext()) {
         Object2FloatMap.Entry<WorkBand> entry = iterator.next();
         float share = entry.getFloatValue();
         float clamped = WorkPool.clampBandShare(share);
         if (clamped != share) {
            LOGGER.at(Level.WARNING)
               .log(
                  "WorkPool.BandShares %s of %s is out of range, using %s", Float.toString(share), entry.getKey(), Float.toString(clamped)
               );
         }

         decoded.put(entry.getKey(), clamped);
      }

      // Wrapped as unmodifiable so that callers of getBandShares cannot change the stored
      // settings.
      return Object2FloatMaps.unmodifiable(decoded);
   }

   @Nonnull
   private static Object2FloatMap<String> decodeBucketWeights(@Nonnull Object2FloatMap<String> weights) {
      Object2FloatArrayMap<String> decoded = new Object2FloatArrayMap<>(weights.size());
      Iterator<Object2FloatMap.Entry<String>> iterator = weights.object2FloatEntrySet().iterator();

      while(iterator.hasNext()) {
         Object2FloatMap.Entry<String> entry = iterator.next();
         float weight = entry.getFloatValue();
         float clamped = WorkPool.clampBucketWeight(weight);
         if (clamped != weight) {
            LOGGER.at(Level.WARNING)
               .log("WorkPool.BucketWeights %s of %s is out of range, using %s", Float.toString(weight), entry.getKey(), Float.toString(clamped));
         }

         decoded.put(entry.getKey(), clamped);
      }

      return Object2FloatMaps.unmodifiable(decoded);
   }

   @Nullable
   private static Long toLongOrNull(@Nullable Integer value) {
      // The codec stores the count as a LONG, so the int is widened on encode.
      return value != null ? value.longValue() : null;
   }

   // Empty maps are left out of the encoded config.
   @Nullable
   private static <M extends Object2FloatMap<?>> M nullIfEmpty(@Nonnull M map) {
      return map.isEmpty() ? null : map;
   }

   /**
    * Takes a long so that a very large number from the file is clamped before it is narrowed to
    * int instead of wrapping; the comparison widens the clamped int back to long.
    */
   private static int decodeMaxThreads(long maxThreads) {
      int clamped = WorkPool.clampMaxThreads(maxThreads);
      if (clamped != maxThreads) {
         LOGGER.at(Level.WARNING).log("WorkPool.MaxThreads %s is out of range, using %s", maxThreads, clamped);
      }

      return clamped;
   }

   private static boolean isAppleSilicon() {
      // The empty fallback for os.arch keeps a missing property from matching.
      return SystemUtil.TYPE == SystemUtil.SystemType.MACOS && "aarch64".equalsIgnoreCase(System.getProperty("os.arch", ""));
   }

   /**
    * One set of defaults: a thread count and a share for each of the four bands that bandShare
    * switches over.
    */
   public record Profile(int maxThreads, float urgentShare, float highShare, float normalShare, float lowShare) {
      @Nonnull
      public static WorkPoolConfig.Profile of(boolean singleplayer, boolean appleSilicon, int processors) {
         if (!singleplayer) {
            return new WorkPoolConfig.Profile(Math.max(2, processors - 1), 1.0F, 0.8F, 0.8F, 0.8F);
         } else {
            return appleSilicon
               ? new WorkPoolConfig.Profile(Math.max(2, processors - 2), 1.0F, 0.8F, 0.6F, 0.25F)
               : new WorkPoolConfig.Profile(Math.max(2, processors - 1), 1.0F, 0.8F, 0.8F, 0.25F);
         }
      }

      @Nonnull
      public static WorkPoolConfig.Profile ofThisServer() {
         return of(Constants.SINGLEPLAYER, WorkPoolConfig.isAppleSilicon(), Runtime.getRuntime().availableProcessors());
      }

      public float bandShare(@Nonnull WorkBand band) {
         // The switch expression must cover every WorkBand constant, so a new band will not
         // compile until it is given a share here.
         return switch (band) {
            case URGENT -> this.urgentShare;
            case HIGH -> this.highShare;
            case NORMAL -> this.normalShare;
            case LOW -> this.lowShare;
         };
      }
   }
}
