package com.hypixel.hytale.server.core.work;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.PriorityQueue;

import javax.annotation.Nonnull;

/**
 * A group of scopes that compete for the schedulable threads together.
 * <p>
 * Between buckets the pool shares the threads proportionally to their weight
 * and idle capacity of a bucket is given to the other buckets
 * (work-conserving).
 * <p>
 * The state is synchronized by the lock of the pool.
 */
public final class WorkBucket {
    @Nonnull
    private final WorkPool pool;
    @Nonnull
    private final String name;
    final float defaultWeight;

    /**
     * Pending entries per band, ordered by cost, then by insertion sequence.
     */
    final List<PriorityQueue<WorkQueue.Entry<?>>> pending = new ArrayList<>(WorkBand.VALUES.length);
    /**
     * Each non-urgent start adds 1/weight to service. For example, weight 2 adds 0.5 and weight
     * 0.5 adds 2, so heavier buckets accrue service more slowly.
     */
    float weight;
    int pendingCount;
    int runningCount;
    /**
     * Service accounted to the bucket (sum of 1/weight per non-urgent start).
     */
    double service;
    /**
     * Pending entries in the LOW band.
     */
    int pendingLowCount;
    /**
     * Instant since which the LOW work of the bucket has been waiting.
     */
    long lowWaitStartNanos;

    WorkBucket(@Nonnull WorkPool pool, @Nonnull String name, float defaultWeight) {
        this.pool = pool;
        this.name = name;
        this.defaultWeight = defaultWeight;
        this.weight = defaultWeight;
        // Every band gets a heap up front, so lookups by ordinal always find one.
        for (int i = 0; i < WorkBand.VALUES.length; i++) {
            this.pending.add(new PriorityQueue<>(WorkQueue.BY_COST));
        }
    }

    @Nonnull
    public String getName() {
        return this.name;
    }

    /**
     * The current weight of the bucket.
     */
    public float getWeight() {
        // This and the count getters read through the pool, since the fields are guarded by the
        // pool's lock.
        return this.pool.weightOf(this);
    }

    /**
     * Creates a scope of the bucket.
     */
    @Nonnull
    public WorkScope newScope(@Nonnull String name) {
        // A null name fails here, before reaching the pool.
        return this.pool.newScope(this, Objects.requireNonNull(name, "name"));
    }

    public int getPendingCount() {
        return this.pool.pendingCountOf(this);
    }

    public int getRunningCount() {
        return this.pool.runningCountOf(this);
    }
}
