package com.hypixel.hytale.server.core.work;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A subdomain of a {@link WorkBucket}, representing e.g. a world or a chunk
 * scheduler.
 * <p>
 * The state is synchronized by the lock of the pool.
 */
public final class WorkScope {
    @Nonnull
    private final WorkPool pool;
    @Nonnull
    private final WorkBucket bucket;
    @Nonnull
    private final String name;
    /**
     * These fields are guarded by the pool's lock and read through the pool's getters.
     */
    int pendingCount;
    int runningCount;
    long completedCount;
    long totalRunNanos;
    boolean closed;
    @Nullable
    CompletableFuture<Void> drained;
    /**
     * Unlike closed, this flag is volatile, so it can be read without the pool's lock.
     */
    private volatile boolean closedNow;

    WorkScope(@Nonnull WorkPool pool, @Nonnull WorkBucket bucket, @Nonnull String name) {
        this.pool = pool;
        this.bucket = bucket;
        this.name = name;
    }

    @Nonnull
    public String getName() {
        return this.name;
    }

    @Nonnull
    public WorkBucket getBucket() {
        return this.bucket;
    }

    /**
     * Submits a work item.
     * <p>
     * The returned future completes with the result of the work item.
     */
    @Nonnull
    public <T> CompletableFuture<T> submit(@Nonnull WorkItem<T> item) {
        // Submission, counting and closing all go through the pool, which holds the state these
        // fields describe.
        return this.pool.submit(this, item);
    }

    public int getPendingCount() {
        return this.pool.pendingCountOf(this);
    }

    public int getRunningCount() {
        return this.pool.runningCountOf(this);
    }

    /**
     * The number of completed work items.
     */
    public long getCompletedCount() {
        return this.pool.completedCountOf(this);
    }

    /**
     * The average run time of the completed work items, in nanoseconds.
     */
    public long getAverageRunNanos() {
        return this.pool.averageRunNanosOf(this);
    }

    /**
     * Closes the scope.
     * <p>
     * The returned future completes when the scope has been drained.
     */
    @Nonnull
    public CompletableFuture<Void> close() {
        // The same pool call serves close and closeNow, which differ only in the flag passed.
        return this.pool.close(this, false);
    }

    /**
     * Closes the scope immediately.
     */
    @Nonnull
    public CompletableFuture<Void> closeNow() {
        return this.pool.close(this, true);
    }

    void runParts(@Nonnull WorkItem<?> parent, @Nonnull List<? extends Runnable> parts, @Nonnull WorkBand band) {
        // WorkItem.runParts checks that the caller is the running thread of a submitted item
        // before it delegates here.
        this.pool.runParts(this, parent, parts, band);
    }

    boolean isClosedNow() {
        return this.closedNow;
    }

    void markClosedNow() {
        this.closedNow = true;
    }
}
