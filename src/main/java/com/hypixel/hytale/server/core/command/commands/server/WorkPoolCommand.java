/*
 * Implements the "workpool" server command. Run bare, it prints the work pool's totals, its
 * per-band pending and running counts and shares, and one line per bucket and per scope. Its
 * subcommands set the thread count, a band share or a bucket weight, or reset the pool. Each
 * setter accepts a value only if the pool's matching clamp function returns it unchanged;
 * otherwise it replies with the clamp's bounds. Accepted changes go to the live pool and then to
 * the work-pool config, both inside a block synchronized on the config object, so other code that
 * locks the same object never sees one changed without the other.
 */
package com.hypixel.hytale.server.core.command.commands.server;

import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.config.WorkPoolConfig;
import com.hypixel.hytale.server.core.work.WorkBand;
import com.hypixel.hytale.server.core.work.WorkBucket;
import com.hypixel.hytale.server.core.work.WorkPool;
import com.hypixel.hytale.server.core.work.WorkScope;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class WorkPoolCommand extends CommandBase {
   /**
    * Nanoseconds in one millisecond, the scale between a scope's average run time and the
    * milliseconds shown.
    */
   private static final double NANOS_PER_MILLI = 1000000.0;

   /**
    * Registers the threads, band, bucket and reset subcommands under the root name; running the
    * root with none of them reaches executeSync.
    */
   public WorkPoolCommand() {
      super("workpool", "server.commands.workpool.desc");
      this.addSubCommand(new WorkPoolThreadsCommand());
      this.addSubCommand(new WorkPoolBandCommand());
      this.addSubCommand(new WorkPoolBucketCommand());
      this.addSubCommand(new WorkPoolResetCommand());
   }

   @Override
   protected void executeSync(@Nonnull CommandContext context) {
      WorkPool pool = HytaleServer.get().getWorkPool();
      // One summary message carries every pool-wide figure. Band shares are fractions turned into
      // whole percents by toPercent.
      context.sendMessage(
         Message.translation("server.commands.workpool.summary")
            .param("maxThreads", pool.getMaxThreads())
            .param("liveWorkers", pool.getLiveWorkerCount())
            .param("running", pool.getRunningCount())
            .param("pending", pool.getPendingCount())
            .param("pendingUrgent", pool.getPendingCount(WorkBand.URGENT))
            .param("pendingHigh", pool.getPendingCount(WorkBand.HIGH))
            .param("pendingNormal", pool.getPendingCount(WorkBand.NORMAL))
            .param("pendingLow", pool.getPendingCount(WorkBand.LOW))
            .param("runningUrgent", pool.getRunningCount(WorkBand.URGENT))
            .param("runningHigh", pool.getRunningCount(WorkBand.HIGH))
            .param("runningNormal", pool.getRunningCount(WorkBand.NORMAL))
            .param("runningLow", pool.getRunningCount(WorkBand.LOW))
            .param("submitted", pool.getTotalSubmitted())
            .param("completed", pool.getTotalCompleted())
            .param("dropped", pool.getTotalDropped())
            .param("shareUrgent", toPercent(pool.getBandShare(WorkBand.URGENT)))
            .param("shareHigh", toPercent(pool.getBandShare(WorkBand.HIGH)))
            .param("shareNormal", toPercent(pool.getBandShare(WorkBand.NORMAL)))
            .param("shareLow", toPercent(pool.getBandShare(WorkBand.LOW)))
            .param("failed", pool.getTotalFailed())
      );

      // After the summary, one line per bucket, in the order getBuckets returns them.
      for (WorkBucket bucket : pool.getBuckets()) {
         context.sendMessage(
            Message.translation("server.commands.workpool.bucketSummary")
               .param("name", bucket.getName())
               .param("weight", bucket.getWeight())
               .param("running", bucket.getRunningCount())
               .param("pending", bucket.getPendingCount())
         );
      }

      // One line per scope, naming the bucket it belongs to.
      for (WorkScope scope : pool.getScopes()) {
         context.sendMessage(
            Message.translation("server.commands.workpool.scopeSummary")
               .param("name", scope.getName())
               .param("bucket", scope.getBucket().getName())
               .param("running", scope.getRunningCount())
               .param("pending", scope.getPendingCount())
               .param("completed", scope.getCompletedCount())
               .param("averageMs", scope.getAverageRunNanos() / 1000000.0)
         );
      }
   }

   /**
    * Scales a fraction to a percent and rounds to the nearest whole number, e.g. 0.125 becomes
    * 12.5 and rounds to 13.
    */
   private static int toPercent(float share) {
      return Math.round(share * 100.0F);
   }

   /**
    * Sets the share of one band, named by its enum constant, in both the live pool and the config.
    */
   private static class WorkPoolBandCommand extends CommandBase {
      @Nonnull
      private final RequiredArg<WorkBand> bandArg = this.withRequiredArg(
         "band", "server.commands.workpool.band.band.desc", ArgTypes.forEnum("server.commands.parsing.argtype.enum.name", WorkBand.class)
      );
      @Nonnull
      private final RequiredArg<Float> shareArg = this.withRequiredArg("share", "server.commands.workpool.band.share.desc", ArgTypes.FLOAT);

      WorkPoolBandCommand() {
         super("band", "server.commands.workpool.band.desc");
      }

      @Override
      protected void executeSync(@Nonnull CommandContext context) {
         WorkBand band = this.bandArg.get(context);
         float share = this.shareArg.get(context);
         // A share is in range exactly when clamping leaves it unchanged. A NaN share is always
         // rejected, because != is true for any comparison with NaN.
         if (WorkPool.clampBandShare(share) != share) {
            context.sendMessage(
               Message.translation("server.commands.workpool.band.outOfRange")
                  .param("min", Float.toString(WorkPool.clampBandShare(0.0F)))
                  .param("max", Float.toString(WorkPool.clampBandShare(Float.MAX_VALUE)))
            );
            return;
         }

         HytaleServer server = HytaleServer.get();
         WorkPoolConfig config = server.getConfig().getWorkPoolConfig();
         // Pool and config are updated under the config's lock so the running value and the saved
         // value are changed together.
         synchronized (config) {
            server.getWorkPool().setBandShare(band, share);
            config.setBandShare(band, share);
         }

         context.sendMessage(
            Message.translation("server.commands.workpool.band.set").param("band", band.name()).param("percent", WorkPoolCommand.toPercent(share))
         );
      }
   }

   /**
    * Sets the weight of one named bucket in both the live pool and the config.
    */
   private static class WorkPoolBucketCommand extends CommandBase {
      @Nonnull
      private final RequiredArg<String> bucketArg = this.withRequiredArg("bucket", "server.commands.workpool.bucket.bucket.desc", ArgTypes.STRING);
      @Nonnull
      private final RequiredArg<Float> weightArg = this.withRequiredArg("weight", "server.commands.workpool.bucket.weight.desc", ArgTypes.FLOAT);

      WorkPoolBucketCommand() {
         super("bucket", "server.commands.workpool.bucket.desc");
      }

      @Override
      protected void executeSync(@Nonnull CommandContext context) {
         HytaleServer server = HytaleServer.get();
         WorkPool pool = server.getWorkPool();
         WorkBucket bucket = findBucket(pool, this.bucketArg.get(context));
         // An unknown name is answered with every existing bucket name, joined with ", ", so the
         // user can retry.
         if (bucket == null) {
            context.sendMessage(
               Message.translation("server.commands.workpool.bucket.notFound")
                  .param("name", this.bucketArg.get(context))
                  .param("buckets", String.join(", ", pool.getBuckets().stream().<String>map(WorkBucket::getName).toList()))
            );
            return;
         }

         float weight = this.weightArg.get(context);
         // Same range test as for band shares: the weight is rejected unless clampBucketWeight
         // returns it as is.
         if (WorkPool.clampBucketWeight(weight) != weight) {
            context.sendMessage(
               Message.translation("server.commands.workpool.bucket.outOfRange")
                  .param("min", Float.toString(WorkPool.clampBucketWeight(0.0F)))
                  .param("max", Float.toString(WorkPool.clampBucketWeight(Float.MAX_VALUE)))
            );
            return;
         }

         WorkPoolConfig config = server.getConfig().getWorkPoolConfig();
         synchronized (config) {
            // The bucket's stored name is used, not the typed text, so input "IO" for a bucket
            // named "io" updates "io".
            pool.setBucketWeight(bucket.getName(), weight);
            config.setBucketWeight(bucket.getName(), weight);
         }

         context.sendMessage(Message.translation("server.commands.workpool.bucket.set").param("name", bucket.getName()).param("weight", weight));
      }

      @Nullable
      private static WorkBucket findBucket(@Nonnull WorkPool pool, @Nonnull String name) {
         for (WorkBucket bucket : pool.getBuckets()) {
            if (bucket.getName().equalsIgnoreCase(name)) {
               return bucket;
            }
         }

         return null;
      }
   }

   /**
    * Restores the pool's settings through the config and reports the resulting thread count.
    */
   private static class WorkPoolResetCommand extends CommandBase {
      WorkPoolResetCommand() {
         super("reset", "server.commands.workpool.reset.desc");
      }

      @Override
      protected void executeSync(@Nonnull CommandContext context) {
         HytaleServer server = HytaleServer.get();
         WorkPool pool = server.getWorkPool();
         WorkPoolConfig config = server.getConfig().getWorkPoolConfig();
         int threads;
         synchronized (config) {
            // config.reset gets the live pool, and the thread count is read inside the same lock
            // so the reply shows the value the reset left.
            config.reset(pool);
            threads = pool.getMaxThreads();
         }

         context.sendMessage(Message.translation("server.commands.workpool.reset.done").param("threads", threads));
      }
   }

   /**
    * Sets the pool's maximum thread count in both the live pool and the config.
    */
   private static class WorkPoolThreadsCommand extends CommandBase {
      @Nonnull
      private final RequiredArg<Integer> threadsArg = this.withRequiredArg("threads", "server.commands.workpool.threads.threads.desc", ArgTypes.INTEGER);

      WorkPoolThreadsCommand() {
         super("threads", "server.commands.workpool.threads.desc");
      }

      @Override
      protected void executeSync(@Nonnull CommandContext context) {
         int threads = this.threadsArg.get(context);
         if (WorkPool.clampMaxThreads(threads) != threads) {
            context.sendMessage(
               Message.translation("server.commands.workpool.threads.outOfRange")
                  .param("min", WorkPool.clampMaxThreads(1L))
                  .param("max", WorkPool.clampMaxThreads(2147483647L))
            );
            return;
         }

         HytaleServer server = HytaleServer.get();
         WorkPoolConfig config = server.getConfig().getWorkPoolConfig();
         synchronized (config) {
            server.getWorkPool().setMaxThreads(threads);
            config.setMaxThreads(threads);
         }

         context.sendMessage(Message.translation("server.commands.workpool.threads.set").param("threads", threads));
      }
   }
}
