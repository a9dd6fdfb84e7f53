package com.hypixel.hytale.server.core.work;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.metrics.MetricsRegistry;

import it.unimi.dsi.fastutil.objects.Object2FloatMap;
import it.unimi.dsi.fastutil.objects.Object2FloatOpenHashMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.LongSupplier;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The shared worker pool. Items submitted through a {@link WorkScope} are queued
 * and run on lazily started daemon platform threads, scheduled by {@link WorkBand}
 * and by the weight of their {@link WorkBucket}.
 *
 * <p>Bucket weights, band shares and the thread cap can be changed at runtime.
 * Idle workers retire after a keep-alive period.</p>
 *
 * <p>All queue and worker scheduling state is protected by one pool lock.
 * Futures are completed after the lock is released.</p>
 *
 * @see WorkScope
 * @see WorkBand
 * @see WorkBucket
 */
public final class WorkPool {

    @Nonnull
    private static final MetricsRegistry<WorkBucket> BUCKET_METRICS_REGISTRY = new MetricsRegistry<WorkBucket>()
            .register("Name", WorkBucket::getName, Codec.STRING)
            .register("Weight", WorkBucket::getWeight, Codec.FLOAT)
            .register("RunningItems", WorkBucket::getRunningCount, Codec.INTEGER)
            .register("PendingItems", WorkBucket::getPendingCount, Codec.INTEGER);
    @Nonnull
    private static final MetricsRegistry<WorkScope> SCOPE_METRICS_REGISTRY = new MetricsRegistry<WorkScope>()
            .register("Name", WorkScope::getName, Codec.STRING)
            .register("Bucket", scope -> scope.getBucket().getName(), Codec.STRING)
            .register("RunningItems", WorkScope::getRunningCount, Codec.INTEGER)
            .register("PendingItems", WorkScope::getPendingCount, Codec.INTEGER)
            .register("CompletedItems", WorkScope::getCompletedCount, Codec.LONG)
            .register("AverageRunNanos", WorkScope::getAverageRunNanos, Codec.LONG);
    /**
     * Metrics for one entry currently running on a worker thread.
     */
    @Nonnull
    private static final MetricsRegistry<RunningWork> RUNNING_WORK_METRICS_REGISTRY = new MetricsRegistry<RunningWork>()
            .register("Scope", RunningWork::scopeName, Codec.STRING)
            .register("Bucket", RunningWork::bucketName, Codec.STRING)
            .register("Band", work -> work.band().name(), Codec.STRING)
            .register("Cost", RunningWork::cost, Codec.FLOAT)
            .register("Thread", RunningWork::threadName, Codec.STRING)
            .register("RunNanos", RunningWork::runNanos, Codec.LONG)
            .register("Part", RunningWork::part, Codec.BOOLEAN);
    @Nonnull
    public static final MetricsRegistry<WorkPool> METRICS_REGISTRY = new MetricsRegistry<WorkPool>()
            .register("MaxThreads", WorkPool::getMaxThreads, Codec.INTEGER)
            .register("LiveWorkers", WorkPool::getLiveWorkerCount, Codec.INTEGER)
            .register("RunningItems", WorkPool::getRunningCount, Codec.INTEGER)
            .register("PendingItems", WorkPool::getPendingCount, Codec.INTEGER)
            .register("PendingUrgent", pool -> pool.getPendingCount(WorkBand.URGENT), Codec.INTEGER)
            .register("PendingHigh", pool -> pool.getPendingCount(WorkBand.HIGH), Codec.INTEGER)
            .register("PendingNormal", pool -> pool.getPendingCount(WorkBand.NORMAL), Codec.INTEGER)
            .register("PendingLow", pool -> pool.getPendingCount(WorkBand.LOW), Codec.INTEGER)
            .register("RunningUrgent", pool -> pool.getRunningCount(WorkBand.URGENT), Codec.INTEGER)
            .register("RunningHigh", pool -> pool.getRunningCount(WorkBand.HIGH), Codec.INTEGER)
            .register("RunningNormal", pool -> pool.getRunningCount(WorkBand.NORMAL), Codec.INTEGER)
            .register("RunningLow", pool -> pool.getRunningCount(WorkBand.LOW), Codec.INTEGER)
            .register("TotalSubmitted", WorkPool::getTotalSubmitted, Codec.LONG)
            .register("TotalCompleted", WorkPool::getTotalCompleted, Codec.LONG)
            .register("TotalDropped", WorkPool::getTotalDropped, Codec.LONG)
            .register("TotalFailed", WorkPool::getTotalFailed, Codec.LONG)
            .register("ShareUrgent", pool -> pool.getBandShare(WorkBand.URGENT), Codec.FLOAT)
            .register("ShareHigh", pool -> pool.getBandShare(WorkBand.HIGH), Codec.FLOAT)
            .register("ShareNormal", pool -> pool.getBandShare(WorkBand.NORMAL), Codec.FLOAT)
            .register("ShareLow", pool -> pool.getBandShare(WorkBand.LOW), Codec.FLOAT)
            .register("Buckets", pool -> pool.getBuckets().toArray(WorkBucket[]::new), new ArrayCodec<>(BUCKET_METRICS_REGISTRY, WorkBucket[]::new))
            .register("Scopes", pool -> pool.getScopes().toArray(WorkScope[]::new), new ArrayCodec<>(SCOPE_METRICS_REGISTRY, WorkScope[]::new))
            .register("RunningWork", pool -> pool.getRunningWork().toArray(RunningWork[]::new), new ArrayCodec<>(RUNNING_WORK_METRICS_REGISTRY, RunningWork[]::new));

    /**
     * Name of the default bucket.
     */
    public static final String DEFAULT_BUCKET_NAME = "Default";
    /**
     * Name of the chunks bucket, seeded at twice the default weight.
     */
    public static final String CHUNKS_BUCKET_NAME = "Chunks";

    private static final float DEFAULT_BUCKET_WEIGHT = 1.0F;
    private static final float CHUNKS_BUCKET_WEIGHT = 2.0F;
    private static final float MIN_BUCKET_WEIGHT = 0.01F;
    private static final float MAX_BUCKET_WEIGHT = 100.0F;

    /**
     * Lowest share a band may be tuned to.
     */
    private static final float MIN_BAND_SHARE = 0.01F;
    /**
     * Default HIGH/NORMAL share.
     */
    private static final float DEFAULT_PLAYER_BAND_SHARE = 0.8F;
    /**
     * Default LOW share.
     */
    private static final float DEFAULT_LOW_BAND_SHARE = 0.25F;
    /**
     * How often a waiting worker re-checks the queue while work is pending.
     */
    private static final long REFRESH_INTERVAL_NANOS = TimeUnit.MILLISECONDS.toNanos(50L);
    /**
     * How long a daemon worker stays idle before retiring.
     */
    private static final long KEEP_ALIVE_NANOS = TimeUnit.SECONDS.toNanos(60L);
    /**
     * Wait limit for low-band work, handed to the queue.
     */
    private static final long LOW_WAIT_LIMIT_NANOS = TimeUnit.SECONDS.toNanos(5L);
    /**
     * Sentinel for a worker that has not started timing its idle period.
     */
    private static final long NOT_IDLE = -9223372036854775808L;
    private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
    /**
     * The one pool lock guarding queue, buckets, scopes, counters and worker state.
     */
    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Parked idle workers wait here; tuning changes signal all of them.
     */
    private final Condition wake = this.lock.newCondition();
    /**
     * Band queue plus weighted bucket schedule, driven by the pool under {@link #lock}.
     */
    @Nonnull
    private final WorkQueue queue;
    /**
     * Hard upper bound for worker threads.
     */
    private final int threadLimit;
    /**
     * Idle time after which a worker retires.
     */
    private final long keepAliveNanos;
    /**
     * How long a worker waits between queue refreshes while work is pending but not admissible.
     */
    private final long refreshIntervalNanos;
    @Nonnull
    private final LongSupplier nanoClock;
    /**
     * Context loader of the creating thread, set on every worker.
     */
    @Nullable
    private final ClassLoader contextClassLoader;
    /**
     * Worker cap; lowering it lets the excess workers retire on their own.
     */
    private volatile int maxThreads;
    /**
     * All buckets, including the seeded default and chunks buckets.
     */
    private final Map<String, WorkBucket> buckets = new LinkedHashMap<>();
    /**
     * Tuned weights by bucket name, also applied to buckets registered later.
     */
    private final Object2FloatMap<String> bucketWeightSettings = new Object2FloatOpenHashMap<>();
    /**
     * Registered scopes that have not drained after closing.
     */
    private final LinkedHashSet<WorkScope> scopes = new LinkedHashSet<>();
    @Nonnull
    private final WorkBucket defaultBucket;
    @Nonnull
    private final WorkBucket chunksBucket;
    /**
     * Threads started and not yet retired.
     */
    private int liveWorkers;
    /**
     * Threads parked in {@link Condition#await}; cheaper to wake than to start one.
     */
    private int idleWorkers;
    private int nextWorkerId;
    /**
     * Only shutdownNow sets this, and nothing clears it.
     */
    private boolean shutdown;
    /**
     * The totals count submitted items only; helpers are excluded.
     */
    private long totalSubmitted;
    private long totalCompleted;
    private long totalDropped;
    private long totalFailed;

    public WorkPool(int maxThreads) {
        this(maxThreads, getThreadLimit(), KEEP_ALIVE_NANOS, REFRESH_INTERVAL_NANOS, System::nanoTime);
    }

    /**
     * Constructor with explicit thread limit, timings and clock.
     */
    WorkPool(int maxThreads, int threadLimit, long keepAliveNanos, long refreshIntervalNanos, @Nonnull LongSupplier nanoClock) {
        this.threadLimit = threadLimit;
        this.keepAliveNanos = keepAliveNanos;
        this.refreshIntervalNanos = refreshIntervalNanos;
        this.nanoClock = nanoClock;
        this.contextClassLoader = Thread.currentThread().getContextClassLoader();
        // With 4 cores the limit is 8: a request of 0 becomes 1 and a request of 32 becomes 8.
        this.maxThreads = Math.clamp(maxThreads, 1, threadLimit);
        this.queue = new WorkQueue(this.maxThreads, refreshIntervalNanos, LOW_WAIT_LIMIT_NANOS, nanoClock);
        // The buckets map keeps insertion order, so Default and Chunks lead every bucket listing.
        this.defaultBucket = this.registerBucket(DEFAULT_BUCKET_NAME, DEFAULT_BUCKET_WEIGHT);
        this.chunksBucket = this.registerBucket(CHUNKS_BUCKET_NAME, CHUNKS_BUCKET_WEIGHT);
    }

    /**
     * Takes a long so that oversized configured values clamp instead of overflowing; the result
     * always fits an int.
     */
    public static int clampMaxThreads(long maxThreads) {
        return Math.clamp(maxThreads, 1, getThreadLimit());
    }

    public static float clampBucketWeight(float weight) {
        // NaN falls back to the default weight; 0 becomes 0.01 and 500 becomes 100.
        return Float.isNaN(weight) ? DEFAULT_BUCKET_WEIGHT : Math.clamp(weight, MIN_BUCKET_WEIGHT, MAX_BUCKET_WEIGHT);
    }

    /**
     * Clamps a requested band share to the range a band may be tuned to.
     *
     * @param share the requested share
     * @return the share clamped to {@code [MIN_BAND_SHARE, 1.0]}, or 1.0 for NaN
     */
    public static float clampBandShare(float share) {
        return Float.isNaN(share) ? 1.0F : Math.clamp(share, MIN_BAND_SHARE, 1.0F);
    }

    /**
     * The share each band starts with.
     *
     * @param band the band
     * @return the default share
     */
    public static float getDefaultBandShare(@Nonnull WorkBand band) {
        return switch (band) {
            case URGENT -> 1.0F;
            case HIGH, NORMAL -> DEFAULT_PLAYER_BAND_SHARE;
            case LOW -> DEFAULT_LOW_BAND_SHARE;
        };
    }

    /**
     * Registers a bucket, seeded with a previously tuned weight if one was set,
     * otherwise with its clamped {@code defaultWeight}. Registering an existing
     * name returns the existing bucket.
     */
    @Nonnull
    public WorkBucket registerBucket(@Nonnull String name, float defaultWeight) {
        Objects.requireNonNull(name, "name");
        this.lock.lock();

        WorkBucket result;
        try {
            WorkBucket existing = this.buckets.get(name);
            if (existing != null) {
                // An existing bucket keeps its own weights; the newly passed default is ignored.
                return existing;
            }

            WorkBucket bucket = new WorkBucket(this, name, clampBucketWeight(defaultWeight));
            // A weight tuned before registration wins over the default, which is kept for
            // resetBucketWeights.
            bucket.weight = this.bucketWeightSettings.getOrDefault(name, bucket.defaultWeight);
            this.buckets.put(name, bucket);
            this.queue.addBucket(bucket);
            result = bucket;
        } finally {
            this.lock.unlock();
        }

        return result;
    }

    @Nullable
    public WorkBucket getBucket(@Nonnull String name) {
        this.lock.lock();

        WorkBucket result;
        try {
            result = this.buckets.get(name);
        } finally {
            this.lock.unlock();
        }

        return result;
    }

    @Nonnull
    public WorkBucket getDefaultBucket() {
        return this.defaultBucket;
    }

    @Nonnull
    public WorkBucket getChunksBucket() {
        return this.chunksBucket;
    }

    @Nonnull
    public List<WorkBucket> getBuckets() {
        this.lock.lock();

        List<WorkBucket> result;
        try {
            result = List.copyOf(this.buckets.values());
        } finally {
            this.lock.unlock();
        }

        return result;
    }

    /**
     * Sets a bucket's runtime weight, clamped to the valid range, and remembers it for
     * buckets registered under that name later.
     */
    public void setBucketWeight(@Nonnull String name, float weight) {
        Objects.requireNonNull(name, "name");
        float clamped = clampBucketWeight(weight);
        this.lock.lock();

        try {
            // Stored even for names not registered yet, so a later registerBucket picks it up.
            this.bucketWeightSettings.put(name, clamped);
            WorkBucket bucket = this.buckets.get(name);
            if (bucket != null) {
                bucket.weight = clamped;
            }

            // All waiting workers wake to re-evaluate the schedule under the new weight.
            this.wake.signalAll();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Drops every recorded weight tuning and restores each bucket to its registered default.
     */
    public void resetBucketWeights() {
        this.lock.lock();

        try {
            this.bucketWeightSettings.clear();

            for(WorkBucket bucket : this.buckets.values()) {
                bucket.weight = bucket.defaultWeight;
            }

            this.wake.signalAll();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * A band's current share.
     *
     * @param band the band to read
     * @return the share currently in force
     */
    public float getBandShare(@Nonnull WorkBand band) {
        this.lock.lock();

        float result;
        try {
            result = this.queue.bandShare(band);
        } finally {
            this.lock.unlock();
        }

        return result;
    }

    /**
     * Retunes a band's share and wakes the waiting workers.
     *
     * @param band the band to tune
     * @param share the requested share, clamped to {@code [MIN_BAND_SHARE, 1.0]}
     */
    public void setBandShare(@Nonnull WorkBand band, float share) {
        float clamped = clampBandShare(share);
        this.lock.lock();

        try {
            this.queue.setBandShare(band, clamped);
            this.wake.signalAll();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Snapshot of every currently registered scope.
     *
     * @return the registered scopes in registration order
     */
    @Nonnull
    public List<WorkScope> getScopes() {
        this.lock.lock();

        List<WorkScope> result;
        try {
            result = List.copyOf(this.scopes);
        } finally {
            this.lock.unlock();
        }

        return result;
    }

    /**
     * Snapshot of the entries running at this moment.
     *
     * @return one record per running entry
     */
    @Nonnull
    public List<RunningWork> getRunningWork() {
        ArrayList<RunningWork> result = new ArrayList<>();
        this.lock.lock();

        try {
            long now = this.nanoClock.getAsLong();
            this.queue.forEachRunning(entry -> {
                Thread thread = entry.thread;
                // The band the entry runs at is used when set, otherwise the band it was submitted
                // at.
                WorkBand band = entry.runningBand != null ? entry.runningBand : entry.band;
                // Shows an empty thread name while no worker is recorded.
                result.add(new RunningWork(entry.scope.getName(), entry.bucket.getName(), band, entry.cost, thread != null ? thread.getName() : "", now - entry.startNanos, entry.helper));
            });
        } finally {
            this.lock.unlock();
        }

        return result;
    }

    public int getMaxThreads() {
        return this.maxThreads;
    }

    /**
     * Retunes the worker cap, clamped to the thread limit. Raising it starts workers
     * for pending work; lowering it lets excess workers retire when they next check.
     */
    public void setMaxThreads(int maxThreads) {
        int clamped = Math.clamp(maxThreads, 1, this.threadLimit);
        this.lock.lock();

        try {
            this.maxThreads = clamped;
            this.queue.setMaxThreads(clamped);
            // After shutdown the cap is still recorded, but no workers are started.
            if (this.shutdown) {
                return;
            }

            // Starts only as many workers as pending items can use, within the cap. Raising the
            // cap from 2 to 6 with 2 live workers and 3 pending items starts 3 workers.
            for(int missing = Math.min(clamped - this.liveWorkers, this.queue.pendingCount()); missing > 0; --missing) {
                this.startWorker();
            }

            this.wake.signalAll();
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Shuts the pool down without draining. Later submissions are rejected, pending
     * entries are dropped and their futures cancelled, and workers retire.
     */
    public void shutdownNow() {
        ArrayList<CompletableFuture<Void>> drained = new ArrayList<>();
        List<WorkQueue.Entry<?>> dropped;
        this.lock.lock();

        try {
            this.shutdown = true;
            // Pending entries are removed under the lock, and their futures are cancelled after
            // unlock in cancelAll.
            dropped = this.queue.removeAll();
            this.totalDropped += (long)countedSize(dropped);
            collectDrained(dropped, drained);
            this.wake.signalAll();
        } finally {
            this.lock.unlock();
        }

        cancelAll(dropped, drained);
    }

    public int getLiveWorkerCount() {
        this.lock.lock();

        int result;
        try {
            result = this.liveWorkers;
        } finally {
            this.lock.unlock();
        }

        return result;
    }

    public int getPendingCount() {
        this.lock.lock();

        int result;
        try {
            result = this.queue.pendingCount();
        } finally {
            this.lock.unlock();
        }

        return result;
    }

    public int getRunningCount() {
        this.lock.lock();

        int result;
        try {
            result = this.queue.runningCount();
        } finally {
            this.lock.unlock();
        }

        return result;
    }

    public int getPendingCount(@Nonnull WorkBand band) {
        this.lock.lock();

        int result;
        try {
            result = this.queue.pendingCount(band);
        } finally {
            this.lock.unlock();
        }

        return result;
    }

    public int getRunningCount(@Nonnull WorkBand band) {
        this.lock.lock();

        int result;
        try {
            result = this.queue.runningCount(band);
        } finally {
            this.lock.unlock();
        }

        return result;
    }

    public long getTotalSubmitted() {
        this.lock.lock();

        long result;
        try {
            result = this.totalSubmitted;
        } finally {
            this.lock.unlock();
        }

        return result;
    }

    public long getTotalCompleted() {
        this.lock.lock();

        long result;
        try {
            result = this.totalCompleted;
        } finally {
            this.lock.unlock();
        }

        return result;
    }

    public long getTotalDropped() {
        this.lock.lock();

        long result;
        try {
            result = this.totalDropped;
        } finally {
            this.lock.unlock();
        }

        return result;
    }

    public long getTotalFailed() {
        this.lock.lock();

        long result;
        try {
            result = this.totalFailed;
        } finally {
            this.lock.unlock();
        }

        return result;
    }

    @Nonnull
    WorkScope newScope(@Nonnull WorkBucket bucket, @Nonnull String name) {
        WorkScope scope = new WorkScope(this, bucket, name);
        this.lock.lock();

        try {
            this.scopes.add(scope);
        } finally {
            this.lock.unlock();
        }

        return scope;
    }

    /**
     * Enqueues one item and wakes or starts a worker for it. Already completed items
     * run on the caller. If no worker can be started and none is live, the item is
     * removed again and the start failure is rethrown.
     */
    @Nonnull
    <T> CompletableFuture<T> submit(@Nonnull WorkScope scope, @Nonnull WorkItem<T> item) {
        Objects.requireNonNull(item, "item");
        // A completed item never enters the queue; its value is produced on the caller, outside
        // the lock.
        if (item instanceof WorkItem.Completed<T> completed) {
            CompletableFuture<T> future = new CompletableFuture<>();
            this.lock.lock();

            try {
                // Rejection happens before the item is bound to a future, so a rejected item stays
                // unattached.
                this.rejectIfClosed(scope);
                completed.attach(future, scope);
            } finally {
                this.lock.unlock();
            }

            future.complete(completed.run());
            return future;
        } else {
            WorkQueue.Entry<T> entry = new WorkQueue.Entry<>(item, scope);
            this.lock.lock();

            try {
                this.rejectIfClosed(scope);
                item.attach(entry.future, scope);
                this.queue.add(entry);

                try {
                    this.wakeOrStartWorker();
                } catch (Throwable t) {
                    // With no worker alive, the entry would never run, so it is removed, unbound
                    // from its future and the failure goes to the caller. With at least one
                    // worker, the entry stays queued and only parallelism is lost.
                    if (this.liveWorkers == 0) {
                        this.queue.remove(entry);
                        item.detach();
                        throw t;
                    }

                    LOGGER.at(Level.WARNING).withCause(t).log("Failed to start a work pool worker. %d workers stay in use.", this.liveWorkers);
                }

                // Counted only once the entry is definitely queued; the rethrow path above never
                // reaches here.
                ++this.totalSubmitted;
            } finally {
                this.lock.unlock();
            }

            return entry.future;
        }
    }

    private void rejectIfClosed(@Nonnull WorkScope scope) {
        if (this.shutdown) {
            throw new RejectedExecutionException("The work pool is shut down");
        }
        if (scope.closed) {
            throw new RejectedExecutionException("The work scope " + scope.getName() + " is closed");
        }
    }

    /**
     * Runs one job's parts across up to {@code min(parts.size(), maxThreads)} threads
     * and returns once every part completed. The caller works parts too; queued
     * helpers join in when workers pick them up. A part failure is rethrown.
     */
    void runParts(@Nonnull WorkScope scope, @Nonnull WorkItem<?> parent, @Nonnull List<? extends Runnable> parts, @Nonnull WorkBand band) {
        PartGroup group = new PartGroup(parts);
        // The caller works parts itself, so one thread fewer is queued as a helper. For example, 8
        // parts with a cap of 4 give 3 helpers; a single part gives none.
        List<WorkQueue.Entry<Void>> helpers = this.addHelpers(scope, parent, group, Math.min(parts.size(), this.maxThreads) - 1, band);

        try {
            group.workAndAwait();
        } finally {
            // Helpers are removed and cancelled even when the caller's own part work throws, so no
            // helper stays queued for a finished group.
            this.removeHelpers(helpers);
        }

        Throwable failure = group.failure();
        // Unchecked failures are rethrown unchanged; a checked one is wrapped because this method
        // declares none.
        if (failure instanceof Error error) {
            throw error;
        } else if (failure instanceof RuntimeException exception) {
            throw exception;
        } else if (failure != null) {
            throw new IllegalStateException(failure);
        }
    }

    /**
     * Enqueues helper entries for a running parent. Each helper runs at the more
     * urgent of the requested band and the parent's band, with the parent's cost.
     * A missing worker is only logged: the caller works the parts itself.
     */
    @Nonnull
    private List<WorkQueue.Entry<Void>> addHelpers(@Nonnull WorkScope scope, @Nonnull WorkItem<?> parent, @Nonnull PartGroup group, int count, @Nonnull WorkBand band) {
        if (count <= 0) {
            return List.of();
        }

        WorkBand parentBand = parent.getBand();
        // The constant declared earlier in WorkBand wins, so a helper never runs at a less urgent
        // band than its parent.
        WorkBand helperBand = band.compareTo(parentBand) < 0 ? band : parentBand;
        ArrayList<WorkQueue.Entry<Void>> helpers = new ArrayList<>(count);
        this.lock.lock();

        try {
            // On shutdown or an immediate close, no helpers are queued, and the caller works every
            // part alone.
            if (!this.shutdown && !scope.isClosedNow()) {
                for(int i = 0; i < count; ++i) {
                    PartGroup.Helper helper = new PartGroup.Helper(group);
                    helper.setPriority(helperBand, parent.getCost());
                    WorkQueue.Entry<Void> entry = new WorkQueue.Entry<>(helper, scope, true);
                    helper.attach(entry.future, scope);
                    this.queue.add(entry);
                    helpers.add(entry);
                    // A failed start must not abort the parts run, since the caller covers the
                    // parts anyway.
                    this.wakeOrStartWorkerQuietly();
                }

                return helpers;
            }
        } finally {
            this.lock.unlock();
        }

        return List.of();
    }

    /**
     * Removes helpers still queued after their group finished or failed, then
     * cancels all of them.
     */
    private void removeHelpers(@Nonnull List<WorkQueue.Entry<Void>> helpers) {
        if (helpers.isEmpty()) {
            return;
        }
        this.lock.lock();

        try {
            for(WorkQueue.Entry<Void> entry : helpers) {
                this.queue.remove(entry);
            }
        } finally {
            this.lock.unlock();
        }

        for(WorkQueue.Entry<Void> entry : helpers) {
            // All helpers are cancelled, including ones already running or done. Removal happens
            // under the lock and cancellation outside it.
            entry.item.cancel();
        }
    }

    float weightOf(@Nonnull WorkBucket bucket) {
        this.lock.lock();

        float result;
        try {
            result = bucket.weight;
        } finally {
            this.lock.unlock();
        }

        return result;
    }

    int pendingCountOf(@Nonnull WorkBucket bucket) {
        this.lock.lock();

        int result;
        try {
            result = bucket.pendingCount;
        } finally {
            this.lock.unlock();
        }

        return result;
    }

    int runningCountOf(@Nonnull WorkBucket bucket) {
        this.lock.lock();

        int result;
        try {
            result = bucket.runningCount;
        } finally {
            this.lock.unlock();
        }

        return result;
    }

    long completedCountOf(@Nonnull WorkScope scope) {
        this.lock.lock();

        long result;
        try {
            result = scope.completedCount;
        } finally {
            this.lock.unlock();
        }

        return result;
    }

    long averageRunNanosOf(@Nonnull WorkScope scope) {
        this.lock.lock();

        long result;
        try {
            // Zero before the first completion. For example, 3 completions over 900 ns give 300.
            result = scope.completedCount == 0L ? 0L : scope.totalRunNanos / scope.completedCount;
        } finally {
            this.lock.unlock();
        }

        return result;
    }

    int pendingCountOf(@Nonnull WorkScope scope) {
        this.lock.lock();

        int result;
        try {
            result = scope.pendingCount;
        } finally {
            this.lock.unlock();
        }

        return result;
    }

    int runningCountOf(@Nonnull WorkScope scope) {
        this.lock.lock();

        int result;
        try {
            result = scope.runningCount;
        } finally {
            this.lock.unlock();
        }

        return result;
    }

    /**
     * Closes a scope and returns the future that completes once its running
     * and pending entries have retired, immediately when it is already idle.
     * With {@code now}, pending entries are dropped and running ones interrupted.
     */
    @Nonnull
    CompletableFuture<Void> close(@Nonnull WorkScope scope, boolean now) {
        List<WorkQueue.Entry<?>> dropped = List.of();
        boolean isDrained;
        CompletableFuture<Void> drained;
        this.lock.lock();

        try {
            // Closing is idempotent for the future: repeated calls return the same drained future,
            // and the first creates it.
            scope.closed = true;
            if (scope.drained == null) {
                scope.drained = new CompletableFuture<>();
            }

            drained = scope.drained;
            if (now) {
                scope.markClosedNow();
                dropped = this.queue.removeScope(scope);
                this.totalDropped += (long)countedSize(dropped);
                // Only running entries have a thread set; interrupting them asks items to stop
                // early. runEntry clears the interrupt afterwards.
                this.queue.forEachRunning(scope, running -> {
                    if (running.thread != null) {
                        running.thread.interrupt();
                    }
                });
            }

            // A scope with nothing pending or running completes at once and is deregistered here,
            // because no runEntry will come to do it.
            isDrained = scope.pendingCount == 0 && scope.runningCount == 0;
            if (isDrained) {
                this.scopes.remove(scope);
            }
        } finally {
            this.lock.unlock();
        }

        for(WorkQueue.Entry<?> entry : dropped) {
            // The scope's drained future is handled through isDrained, so dropped futures are only
            // cancelled here, outside the lock.
            entry.future.cancel(false);
        }

        if (isDrained) {
            drained.complete(null);
        }

        return drained;
    }

    /**
     * The CPU-derived worker ceiling: two threads per core, at least two.
     *
     * @return the hard upper bound for worker threads
     */
    private static int getThreadLimit() {
        // One core gives 2 and 6 cores give 12.
        return Math.max(2, 2 * Runtime.getRuntime().availableProcessors());
    }

    /**
     * Wakes an idle worker, or starts one when the cap allows.
     */
    private void wakeOrStartWorker() {
        // One parked worker suffices for one new entry; a thread is started only when none is
        // parked.
        if (this.idleWorkers > 0) {
            this.wake.signal();
        } else if (this.liveWorkers < this.maxThreads) {
            this.startWorker();
        }

    }

    /**
     * Allocates a worker id and launches a platform thread. The live counter is
     * rolled back if the start itself throws.
     */
    private void startWorker() {
        // The worker is counted before its thread exists, so a concurrent cap check under the lock
        // never starts one worker too many.
        ++this.liveWorkers;

        try {
            // Names run WorkPool-1, WorkPool-2 and so on, and are never reused because the id only
            // grows.
            Thread.ofPlatform().name("WorkPool-" + ++this.nextWorkerId).daemon(true).inheritInheritableThreadLocals(false).priority(Thread.MIN_PRIORITY).start(this::runWorker);
        } catch (Throwable t) {
            --this.liveWorkers;
            throw t;
        }

    }

    /**
     * The worker loop: refresh the queue, take the next admissible entry and run it,
     * otherwise wait. The worker retires on shutdown, above the cap, or after staying
     * idle for the keep-alive period; if it dies of an exception, retireAfterFailure
     * accounts for it.
     */
    private void runWorker() {
        boolean retired = false;

        try {
            Thread.currentThread().setContextClassLoader(this.contextClassLoader);
            // Marks that the idle period has not started; it is reset whenever work is seen.
            long idleSinceNanos = NOT_IDLE;

            while(true) {
                this.refreshIfDue();
                ArrayList<CompletableFuture<Void>> drained = new ArrayList<>();
                WorkQueue.Entry<?> entry = null;
                List<WorkQueue.Entry<?>> failed;
                this.lock.lock();

                try {
                    // A lowered cap takes effect here: each worker that finds more live workers
                    // than the cap retires, until the count is back at the cap.
                    if (this.shutdown || this.liveWorkers > this.maxThreads) {
                        this.retire();
                        retired = true;
                        return;
                    }

                    entry = this.queue.pollAdmissible();
                    if (entry != null) {
                        // The thread and start time feed getRunningWork and let an immediate close
                        // interrupt the entry.
                        entry.thread = Thread.currentThread();
                        entry.startNanos = this.nanoClock.getAsLong();
                        // Claiming one entry consumes one wake-up, so this hands the wake-up on
                        // when more admissible work is waiting, or when work is pending and no
                        // worker is parked. Without it, a burst of submissions could drain through
                        // fewer workers than the cap allows.
                        if (this.queue.hasAdmissible() || this.idleWorkers == 0 && this.queue.pendingCount() > 0) {
                            this.wakeOrStartWorkerQuietly();
                        }
                    }

                    failed = this.takeFailed(drained);
                    if (entry != null || !failed.isEmpty()) {
                        idleSinceNanos = NOT_IDLE;
                    } else {
                        long waitNanos;
                        // Work is pending but nothing was admissible, so the worker polls again
                        // after the refresh interval. The idle timer is reset so that a worker
                        // never retires while work is still queued.
                        if (this.queue.pendingCount() > 0) {
                            idleSinceNanos = NOT_IDLE;
                            waitNanos = this.refreshIntervalNanos;
                        } else {
                            long now = this.nanoClock.getAsLong();
                            if (idleSinceNanos == NOT_IDLE) {
                                idleSinceNanos = now;
                            }

                            // The keep-alive runs from when the queue was first seen empty, not
                            // from the last wake-up. With a 60 s keep-alive and an idle start 45 s
                            // ago, the worker waits at most 15 s more and then retires.
                            waitNanos = this.keepAliveNanos - (now - idleSinceNanos);
                            if (waitNanos <= 0L) {
                                this.retire();
                                retired = true;
                                return;
                            }
                        }

                        // An idle worker is counted before it awaits, so wakeOrStartWorker signals
                        // it instead of starting a new thread. The finally block undoes the count
                        // on every exit.
                        ++this.idleWorkers;

                        try {
                            this.wake.await(waitNanos, TimeUnit.NANOSECONDS);
                            continue;
                        } catch (InterruptedException e) {
                            // Interrupts, such as one from closing a scope just after its entry
                            // finished, must not end an idle worker; the loop only re-checks.
                            LOGGER.at(Level.FINEST).withCause(e).log("An idle work pool worker ignored an interrupt");
                        } finally {
                            --this.idleWorkers;
                        }
                        continue;
                    }
                } finally {
                    this.lock.unlock();
                }

                // Failed futures are completed first, but the claimed entry runs from the finally
                // block. If a callback throws, the entry still runs and is finished in the queue
                // before the worker dies.
                try {
                    failAll(failed, drained);
                } finally {
                    if (entry != null) {
                        this.runEntry(entry);
                    }
                }
            }
        } finally {
            // Only a normal retirement has already decremented liveWorkers; every other exit is an
            // exception and is accounted for here.
            if (!retired) {
                this.retireAfterFailure();
            }

        }
    }

    private void retire() {
        --this.liveWorkers;
        // A retiring worker passes its wake-up on, so pending work is not left waiting for the
        // next refresh.
        if (this.queue.pendingCount() > 0) {
            this.wake.signal();
        }

    }

    /**
     * Accounts for a worker that left its loop through an exception and, unless the
     * pool is shut down, wakes or starts another worker for pending work.
     */
    private void retireAfterFailure() {
        this.lock.lock();

        try {
            --this.liveWorkers;
            // After shutdown, a dying worker is not replaced.
            if (!this.shutdown && this.queue.pendingCount() > 0) {
                this.wakeOrStartWorkerQuietly();
            }
        } finally {
            this.lock.unlock();
        }

    }

    /**
     * {@link #wakeOrStartWorker} for paths where a start failure must not throw;
     * the failure is logged and only parallelism is lost.
     */
    private void wakeOrStartWorkerQuietly() {
        try {
            this.wakeOrStartWorker();
        } catch (Throwable t) {
            LOGGER.at(Level.WARNING).withCause(t).log("Failed to start a work pool worker. %d workers stay in use.", this.liveWorkers);
        }

    }

    /**
     * Lets the queue refresh, counts the entries it dropped, and cancels them
     * after the lock is released.
     */
    private void refreshIfDue() {
        ArrayList<CompletableFuture<Void>> drained = new ArrayList<>();
        List<WorkQueue.Entry<?>> dropped;
        this.lock.lock();

        try {
            dropped = this.queue.refresh();
            // Nothing was dropped, so there is nothing to count or cancel.
            if (dropped.isEmpty()) {
                return;
            }

            this.totalDropped += (long)countedSize(dropped);
            collectDrained(dropped, drained);
        } finally {
            this.lock.unlock();
        }

        cancelAll(dropped, drained);
    }

    /**
     * Takes the queue's failed entries under the lock and counts them; their
     * futures complete after unlock.
     */
    @Nonnull
    private List<WorkQueue.Entry<?>> takeFailed(@Nonnull List<CompletableFuture<Void>> drained) {
        List<WorkQueue.Entry<?>> failed = this.queue.takeFailed();
        this.totalFailed += (long)countedSize(failed);
        collectDrained(failed, drained);
        return failed;
    }

    /**
     * Runs one claimed entry and records the outcome. An entry whose future is done,
     * whose item is cancelled or whose scope was closed now is dropped instead of run.
     * The future is settled after the lock is released.
     */
    private <T> void runEntry(@Nonnull WorkQueue.Entry<T> entry) {
        T result = null;
        Throwable failure = null;
        boolean dropped = false;
        long startNanos = this.nanoClock.getAsLong();

        try {
            // An entry cancelled or closed between being claimed and being run is dropped without
            // being run; its future is cancelled later.
            if (!entry.future.isDone() && !entry.item.isCancelled() && !entry.scope.isClosedNow()) {
                Thread.currentThread().setContextClassLoader(this.contextClassLoader);
                entry.item.setRunner(Thread.currentThread());
                result = entry.item.run();
            } else {
                dropped = true;
            }
        } catch (Throwable t) {
            failure = t;
        } finally {
            entry.item.setRunner(null);
            // The item may have changed the context loader, so it is reset for the next entry.
            Thread.currentThread().setContextClassLoader(this.contextClassLoader);
        }

        // Measured for dropped entries too, but only runs that actually happened are added to the
        // scope's run time.
        long runNanos = this.nanoClock.getAsLong() - startNanos;
        CompletableFuture<Void> drained;
        this.lock.lock();

        try {
            entry.thread = null;
            this.queue.finish(entry);
            // Helpers belong to a parent item and are left out of the pool totals and the scope's
            // completed count and run time.
            if (!entry.helper) {
                if (dropped) {
                    ++this.totalDropped;
                } else {
                    if (failure != null) {
                        ++this.totalFailed;
                    } else {
                        ++this.totalCompleted;
                    }

                    ++entry.scope.completedCount;
                    entry.scope.totalRunNanos += runNanos;
                }
            }

            // Checked after the entry is finished in the queue, so that the last retiring entry of
            // a closed scope releases its close future.
            drained = drainedOrNull(entry.scope);
        } finally {
            this.lock.unlock();
        }

        // Clear any interrupt left by the item or by closing its scope.
        Thread.interrupted();

        try {
            if (dropped) {
                entry.future.cancel(false);
            } else if (failure != null) {
                entry.future.completeExceptionally(failure);
            } else {
                entry.future.complete(result);
            }
        } finally {
            if (drained != null) {
                drained.complete(null);
            }

        }
    }

    /**
     * Deregisters a closed scope whose counters hit zero and returns the future its
     * closure waits on; the caller completes it outside the lock.
     */
    @Nullable
    private CompletableFuture<Void> drainedOrNull(@Nonnull WorkScope scope) {
        // The drained future exists only after close, so an open scope with zero counters stays
        // registered.
        if (scope.drained != null && scope.pendingCount == 0 && scope.runningCount == 0) {
            this.scopes.remove(scope);
            return scope.drained;
        } else {
            return null;
        }
    }

    private void collectDrained(@Nonnull List<WorkQueue.Entry<?>> removed, @Nonnull List<CompletableFuture<Void>> drained) {
        for(WorkQueue.Entry<?> entry : removed) {
            CompletableFuture<Void> future = this.drainedOrNull(entry.scope);
            // Every entry of a drained scope yields the same future; consecutive repeats are
            // skipped. A repeat that slips through is harmless, because completing a done future
            // has no effect.
            if (future != null && (drained.isEmpty() || drained.getLast() != future)) {
                drained.add(future);
            }
        }

    }

    /**
     * Counts the entries that are not helpers.
     */
    private static int countedSize(@Nonnull List<WorkQueue.Entry<?>> entries) {
        int count = 0;

        for(WorkQueue.Entry<?> entry : entries) {
            if (!entry.helper) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Cancels dropped futures and completes drained scope futures; runs after the
     * lock is released.
     */
    private static void cancelAll(@Nonnull List<WorkQueue.Entry<?>> dropped, @Nonnull List<CompletableFuture<Void>> drained) {
        for(WorkQueue.Entry<?> entry : dropped) {
            entry.future.cancel(false);
        }

        for(CompletableFuture<Void> future : drained) {
            future.complete(null);
        }

    }

    /**
     * Completes failed entries' futures with their key failure and completes drained
     * scope futures; runs after the lock is released.
     */
    private static void failAll(@Nonnull List<WorkQueue.Entry<?>> failed, @Nonnull List<CompletableFuture<Void>> drained) {
        try {
            for(WorkQueue.Entry<?> entry : failed) {
                // Every failed entry must carry its key failure; a null one throws here rather
                // than completing the future with null.
                entry.future.completeExceptionally(Objects.requireNonNull(entry.keyFailure));
            }
        } finally {
            // Drained scopes complete even if completing a failed future throws.
            for(CompletableFuture<Void> future : drained) {
                future.complete(null);
            }

        }
    }

    /**
     * One running entry as returned by {@link WorkPool#getRunningWork()}.
     *
     * @param scopeName the scope the entry belongs to
     * @param bucketName the bucket of the entry
     * @param band the band it runs at
     * @param cost the entry's cost
     * @param threadName the name of the worker running it, empty if none is set
     * @param runNanos how long the entry has been running
     * @param part whether the entry is a part helper
     */
    public record RunningWork(@Nonnull String scopeName, @Nonnull String bucketName, @Nonnull WorkBand band, float cost, @Nonnull String threadName, long runNanos, boolean part) {
    }
}
