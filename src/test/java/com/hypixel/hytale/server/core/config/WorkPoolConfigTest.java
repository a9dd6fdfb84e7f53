/*
 * Checks that WorkPoolConfig's codec clamps out-of-range values and leaves unset fields out of
 * what it encodes. It also checks that Profile.of gives per-host defaults, which applyTo pushes
 * into a WorkPool, where a configured band share wins over the profile and reset goes back to the
 * profile.
 */
package com.hypixel.hytale.server.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.server.core.work.WorkBand;
import com.hypixel.hytale.server.core.work.WorkPool;

import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;

class WorkPoolConfigTest {
   @Test
   void decodingClampsOutOfRangeValues() {
      WorkPoolConfig config = WorkPoolConfig.CODEC.decode(
         BsonDocument.parse("{\"MaxThreads\": 0, \"BandShares\": {\"Low\": 2.0, \"High\": 0.5, \"Normal\": 0.0}, \"BucketWeights\": {\"Chunks\": 500}}"),
         new ExtraInfo()
      );
      // Traced clamps: MaxThreads 0 becomes 1, Low 2.0 becomes 1.0, Normal 0.0 becomes 0.01, High
      // 0.5 stays, and weight 500 becomes 100. Shares therefore lie in [0.01, 1] and weights are
      // capped at 100.
      assertEquals(1, config.getMaxThreads());
      assertEquals(1.0F, config.getBandShares().getFloat(WorkBand.LOW));
      assertEquals(0.5F, config.getBandShares().getFloat(WorkBand.HIGH));
      assertEquals(0.01F, config.getBandShares().getFloat(WorkBand.NORMAL));
      assertEquals(100.0F, config.getBucketWeights().getFloat("Chunks"));
      // Unset values stay out of the encoded section.
      assertEquals(new BsonDocument(), WorkPoolConfig.CODEC.encode(new WorkPoolConfig(), new ExtraInfo()));
   }

   @Test
   void profilesGiveTheDefaultsForTheirHost() {
      // With 8 as the last argument, the two booleans give 7 or 6 threads and different last
      // shares; with 1, the count is still 2.
      assertEquals(new WorkPoolConfig.Profile(7, 1.0F, 0.8F, 0.8F, 0.8F), WorkPoolConfig.Profile.of(false, true, 8));
      assertEquals(new WorkPoolConfig.Profile(7, 1.0F, 0.8F, 0.8F, 0.25F), WorkPoolConfig.Profile.of(true, false, 8));
      assertEquals(new WorkPoolConfig.Profile(6, 1.0F, 0.8F, 0.6F, 0.25F), WorkPoolConfig.Profile.of(true, true, 8));
      assertEquals(2, WorkPoolConfig.Profile.of(false, false, 1).maxThreads());

      WorkPoolConfig config = new WorkPoolConfig();
      config.setProfile(WorkPoolConfig.Profile.of(true, true, 8));
      assertEquals(6, config.getMaxThreads());
      config.setBandShare(WorkBand.HIGH, 0.3F);
      // shutdownNow in the finally block stops the pool's threads even when an assertion fails.
      WorkPool pool = new WorkPool(2);

      try {
         config.applyTo(pool);
         // A configured share wins; absent bands take the profile's.
         assertEquals(0.3F, pool.getBandShare(WorkBand.HIGH));
         assertEquals(0.6F, pool.getBandShare(WorkBand.NORMAL));
         // reset drops the configured shares and puts the profile's value, 0.8, back on HIGH.
         config.reset(pool);
         assertEquals(0.8F, pool.getBandShare(WorkBand.HIGH));
         assertEquals(0, config.getBandShares().size());
      } finally {
         pool.shutdownNow();
      }
   }
}
