package com.hypixel.hytale.server.core.work;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Selection state of the work pool.
 * <p>
 * Applies no synchronization: all methods run under the lock of the enclosing
 * pool.
 */
final class WorkQueue {
    /**
     * The order of work inside one tier: by cost, then by submission.
     */
    static final Comparator<Entry<?>> BY_COST = (a, b) -> {
        // Float.compare orders NaN after every cost and -0 before 0. The unique sequence makes
        // equal costs run in submission order.
        int order = Float.compare(a.cost, b.cost);
        return order != 0 ? order : Long.compare(a.sequence, b.sequence);
    };

    private final long refreshIntervalNanos;
    private final long lowWaitLimitNanos;
    @Nonnull
    private final LongSupplier nanoClock;
    private final List<WorkBucket> buckets = new ArrayList<>();
    /**
     * Share of the threads per band.
     */
    private final float[] bandShares = new float[WorkBand.VALUES.length];
    /**
     * Pending entries based on their current band.
     */
    private final int[] pendingByBand = new int[WorkBand.VALUES.length];
    /**
     * Running entries based on the band they were taken from.
     */
    private final int[] runningByBand = new int[WorkBand.VALUES.length];
    private final List<Entry<?>> running = new ArrayList<>();
    /**
     * Entries whose serialization keys could not be evaluated (a faulty
     * custom {@code hashCode}/{@code equals}), handed out by {@link #takeFailed()}.
     */
    private final List<Entry<?>> failed = new ArrayList<>();
    /**
     * This counts entries in heaps plus parked entries. Parking does not decrement it.
     */
    private int pendingCount;
    private int maxThreads;
    private long nextSequence;
    private long lastRefreshNanos;
    /**
     * Lowest service a backlogged bucket could have, only grows.
     */
    private double serviceFloor;

    WorkQueue(int maxThreads, long refreshIntervalNanos, long lowWaitLimitNanos, @Nonnull LongSupplier nanoClock) {
        this.maxThreads = maxThreads;
        this.refreshIntervalNanos = refreshIntervalNanos;
        this.lowWaitLimitNanos = lowWaitLimitNanos;
        this.nanoClock = nanoClock;
        // The first refresh can happen no earlier than one interval after construction.
        this.lastRefreshNanos = nanoClock.getAsLong();
        for (WorkBand band : WorkBand.VALUES) {
            this.bandShares[band.ordinal()] = WorkPool.getDefaultBandShare(band);
        }
    }

    void addBucket(@Nonnull WorkBucket bucket) {
        this.buckets.add(bucket);
    }

    void setMaxThreads(int maxThreads) {
        this.maxThreads = maxThreads;
    }

    void setBandShare(@Nonnull WorkBand band, float share) {
        this.bandShares[band.ordinal()] = share;
    }

    float bandShare(@Nonnull WorkBand band) {
        return this.bandShares[band.ordinal()];
    }

    int pendingCount() {
        return this.pendingCount;
    }

    int runningCount() {
        return this.running.size();
    }

    int pendingCount(@Nonnull WorkBand band) {
        return this.pendingByBand[band.ordinal()];
    }

    int runningCount(@Nonnull WorkBand band) {
        return this.runningByBand[band.ordinal()];
    }

    void add(@Nonnull Entry<?> entry) {
        if (!hasWork(entry.bucket)) {
            // An idle bucket accumulates no credit
            raiseServiceFloor();
            entry.bucket.service = Math.max(entry.bucket.service, this.serviceFloor);
        }
        // The priority is a snapshot. Later changes to the item are seen only by refresh.
        entry.band = entry.item.getBand();
        entry.cost = entry.item.getCost();
        entry.sequence = this.nextSequence++;
        entry.pending = true;
        entry.bucket.pending.get(entry.band.ordinal()).add(entry);
        this.pendingCount++;
        this.pendingByBand[entry.band.ordinal()]++;
        entry.bucket.pendingCount++;
        entry.scope.pendingCount++;
        // The post-increment tests the old count. The wait clock starts only when the bucket's
        // first LOW entry arrives.
        if (entry.band == WorkBand.LOW && entry.bucket.pendingLowCount++ == 0) {
            entry.bucket.lowWaitStartNanos = this.nanoClock.getAsLong();
        }
    }

    /**
     * Removes a pending entry, whether it is still in its priority heap or
     * parked in the waiter list of a holder.
     */
    void remove(@Nonnull Entry<?> entry) {
        if (!entry.pending) {
            // Already removed
            return;
        }
        if (entry.holder != null) {
            if (entry.holder.waiters != null) {
                entry.holder.waiters.remove(entry);
            }
            entry.holder = null;
        } else {
            // This is a linear scan of the heap. Entry has no equals, so it matches by identity.
            entry.bucket.pending.get(entry.band.ordinal()).remove(entry);
        }
        // markRemoved uncounts under entry.band, which must still be the band the entry was
        // counted under.
        markRemoved(entry);
    }

    @Nullable
    Entry<?> pollAdmissible() {
        Entry<?> entry = findAdmissible();
        if (entry == null) {
            return null;
        }

        // poll works because the selected entry is always the head of its band heap.
        entry.bucket.pending.get(entry.band.ordinal()).poll();
        markRemoved(entry);
        // runningBand records the slot counted in runningByBand, so finish decrements the same
        // slot.
        entry.runningBand = entry.band;
        this.runningByBand[entry.band.ordinal()]++;
        this.running.add(entry);
        entry.bucket.runningCount++;
        entry.scope.runningCount++;
        if (entry.band != WorkBand.URGENT) {
            // Urgent starts are not charged to the bucket's service
            entry.bucket.service += 1.0 / entry.bucket.weight;
            raiseServiceFloor();
        }

        if (entry.band == WorkBand.LOW) {
            // The next LOW entry of the bucket starts waiting anew
            entry.bucket.lowWaitStartNanos = this.nanoClock.getAsLong();
        }

        return entry;
    }

    boolean hasAdmissible() {
        // This is not free of side effects: selection may park entries or move them into the
        // failed list.
        return findAdmissible() != null;
    }

    @Nonnull
    List<Entry<?>> takeFailed() {
        if (this.failed.isEmpty()) {
            return List.of();
        }
        // The copy is taken before clearing, so the caller gets a list that later failures do not
        // change.
        List<Entry<?>> taken = List.copyOf(this.failed);
        this.failed.clear();
        return taken;
    }

    void finish(@Nonnull Entry<?> entry) {
        assert entry.runningBand != null;
        this.runningByBand[entry.runningBand.ordinal()]--;
        // This is a linear scan by identity.
        this.running.remove(entry);
        entry.runningBand = null;
        entry.bucket.runningCount--;
        entry.scope.runningCount--;

        List<Entry<?>> waiters = entry.waiters;
        if (waiters == null) {
            return;
        }

        // Released waiters are still counted as pending, so no counter changes. They are rechecked
        // for a holder when selected, and the first one selected may park the rest again.
        entry.waiters = null;
        for (Entry<?> waiting : waiters) {
            waiting.holder = null;
            // Parked entries return to the heap of their band
            waiting.bucket.pending.get(waiting.band.ordinal()).add(waiting);
        }
    }

    @Nonnull
    List<Entry<?>> removeScope(@Nonnull WorkScope scope) {
        return removeIf(entry -> entry.scope == scope);
    }

    @Nonnull
    List<Entry<?>> removeAll() {
        return removeIf(entry -> true);
    }

    void forEachRunning(@Nonnull Consumer<Entry<?>> action) {
        this.running.forEach(action);
    }

    void forEachRunning(@Nonnull WorkScope scope, @Nonnull Consumer<Entry<?>> action) {
        for (Entry<?> entry : this.running) {
            if (entry.scope == scope) {
                action.accept(entry);
            }
        }
    }

    /**
     * Re-reads the priority of the pending entries as it follows the changes
     * without direct notification and removes now stale pending entries. A
     * moved entry enters the heap of its new tier fresh.
     *
     * @return the removed stale entries
     */
    @Nonnull
    List<Entry<?>> refresh() {
        // lastRefreshNanos is left unchanged, so work added later can be refreshed right away.
        if (this.pendingCount == 0) {
            return List.of();
        }
        long now = this.nanoClock.getAsLong();
        if (now - this.lastRefreshNanos < this.refreshIntervalNanos) {
            return List.of();
        }

        this.lastRefreshNanos = now;
        // This snapshot lets buckets that newly gain LOW entries start waiting now, while buckets
        // already waiting keep their earlier start.
        boolean[] hadLow = new boolean[this.buckets.size()];
        for (int i = 0; i < hadLow.length; i++) {
            hadLow[i] = this.buckets.get(i).pendingLowCount > 0;
        }
        // Done and cancelled entries are dropped first, so they are not re-read or re-heaped.
        List<Entry<?>> dropped = removeIf(candidate -> candidate.future.isDone() || candidate.item.isCancelled());
        // Every heap is drained before readPriority changes any costs. Changing the cost of an
        // element still inside a PriorityQueue would break its order.
        ArrayList<Entry<?>> queued = new ArrayList<>(this.pendingCount);
        for (WorkBucket bucket : this.buckets) {
            for (PriorityQueue<Entry<?>> heap : bucket.pending) {
                queued.addAll(heap);
                heap.clear();
            }
        }
        for (Entry<?> entry : queued) {
            readPriority(entry);
            entry.bucket.pending.get(entry.band.ordinal()).add(entry);
        }

        // Parked entries stay in their waiter lists but take on their new priority
        for (Entry<?> holder : this.running) {
            if (holder.waiters == null) {
                continue;
            }
            for (Entry<?> entry : holder.waiters) {
                readPriority(entry);
            }
        }

        for (int i = 0; i < hadLow.length; i++) {
            WorkBucket bucket = this.buckets.get(i);
            if (!hadLow[i] && bucket.pendingLowCount > 0) {
                bucket.lowWaitStartNanos = now;
            }
        }
        return dropped;
    }

    /**
     * The selection algorithm. Parks selected entries whose serialization key
     * is held by a running entry and drops entries whose key cannot be
     * evaluated on the way.
     */
    @Nullable
    private Entry<?> findAdmissible() {
        while (true) {
            // Each pass returns the entry or takes it out of its heap by parking or failing it, so
            // the loop ends once the heaps run dry.
            Entry<?> entry = selectNext();
            if (entry == null) {
                return null;
            }

            // Only the key of the selected entry is evaluated
            Object key = entry.item.getSerialKey();
            if (key == null) {
                return entry;
            }

            Entry<?> holder;
            try {
                // findHolder calls the item's equals, which may throw.
                holder = findHolder(key);
            } catch (Throwable t) {
                // The key failed to compare, the entry fails
                entry.bucket.pending.get(entry.band.ordinal()).poll();
                // The failed entry is uncounted here. Its keyFailure is read by whoever calls
                // takeFailed.
                markRemoved(entry);
                entry.keyFailure = t;
                this.failed.add(entry);
                continue;
            }

            if (holder == null) {
                return entry;
            }

            // Park on the running holder with the same serialization key
            entry.bucket.pending.get(entry.band.ordinal()).poll();
            entry.holder = holder;
            if (holder.waiters == null) {
                holder.waiters = new ArrayList<>();
            }
            holder.waiters.add(entry);
        }
    }

    /**
     * URGENT entries of all buckets precede, afterwards the bucket that ranks
     * first by {@link #isBefore} provides the entry.
     */
    @Nullable
    private Entry<?> selectNext() {
        int urgent = WorkBand.URGENT.ordinal();

        // Urgent entries of all buckets come first, ordered by cost
        if (canStart(WorkBand.URGENT)) {
            Entry<?> best = null;
            for (WorkBucket bucket : this.buckets) {
                Entry<?> head = bucket.pending.get(urgent).peek();
                // URGENT ignores bucket fairness and takes the cheapest head across all buckets.
                // BY_COST never ties, because sequences are unique.
                if (head != null && (best == null || BY_COST.compare(head, best) < 0)) {
                    best = head;
                }
            }

            if (best != null) {
                return best;
            }
        }

        long now = this.nanoClock.getAsLong();
        Entry<?> best = null;
        for (WorkBucket bucket : this.buckets) {
            Entry<?> head = firstStartable(bucket, now);
            // A later bucket replaces the best only when it ranks strictly before. On an equal
            // rank, the earlier bucket in the list wins.
            if (head == null || (best != null && !isBefore(bucket, best.bucket))) {
                continue;
            }
            best = head;
        }

        return best;
    }

    /**
     * The entry a bucket would provide: the first startable head in band
     * order, where LOW jumps the order once it waited the limit (starvation
     * relief).
     */
    @Nullable
    private Entry<?> firstStartable(@Nonnull WorkBucket bucket, long now) {
        // LOW that has waited the limit goes ahead of HIGH and NORMAL in this bucket, but it still
        // needs a free LOW slot.
        if (bucket.pendingLowCount > 0 && now - bucket.lowWaitStartNanos >= this.lowWaitLimitNanos) {
            Entry<?> low = bucket.pending.get(WorkBand.LOW.ordinal()).peek();
            if (low != null && canStart(WorkBand.LOW)) {
                return low;
            }
        }

        // URGENT is skipped here because selectNext has already handled it.
        for (int i = WorkBand.URGENT.ordinal() + 1; i < WorkBand.VALUES.length; i++) {
            Entry<?> head = bucket.pending.get(i).peek();
            if (head != null && canStart(WorkBand.VALUES[i])) {
                return head;
            }
        }

        return null;
    }

    /**
     * The scheduling rank among the buckets: the lower running count per
     * weight first, then the lower accounted service, then the heavier bucket.
     */
    private static boolean isBefore(@Nonnull WorkBucket a, @Nonnull WorkBucket b) {
        // Running count per weight, cross-multiplied
        float left = a.runningCount * b.weight;
        float right = b.runningCount * a.weight;
        if (left != right) {
            return left < right;
        }

        int byService = Double.compare(a.service, b.service);
        if (byService != 0) {
            return byService < 0;
        }

        return a.weight > b.weight;
    }

    /**
     * Bounds how far the service of a bucket with work may lag behind the
     * other buckets with work (two turns at the smaller weight) and raises the
     * floor that idle buckets rejoin at to the least such service.
     */
    private void raiseServiceFloor() {
        double least = Double.POSITIVE_INFINITY;

        for (WorkBucket bucket : this.buckets) {
            if (!hasWork(bucket)) {
                continue;
            }
            for (WorkBucket other : this.buckets) {
                if (hasWork(other)) {
                    // For example, with weights 1 and 2 and the other bucket at service 10, this
                    // bucket is raised to at least 10 - 2/1 = 8.
                    bucket.service = Math.max(bucket.service, other.service - 2.0 / Math.min(bucket.weight, other.weight));
                }
            }

            least = Math.min(least, bucket.service);
        }

        // If no bucket has work, the floor stays where it is.
        if (least != Double.POSITIVE_INFINITY) {
            this.serviceFloor = Math.max(this.serviceFloor, least);
        }
    }

    private static boolean hasWork(@Nonnull WorkBucket bucket) {
        return bucket.pendingCount > 0 || bucket.runningCount > 0;
    }

    /**
     * A band may start only while, for the band and every band above it,
     * fewer threads run at that band or any lower band than its limit.
     */
    private boolean canStart(@Nonnull WorkBand band) {
        // The count starts with the running entries below the band, then adds each band upward and
        // tests it against that band's limit. For example, with 8 threads and a LOW share of 0.25,
        // two running LOW entries block LOW but not NORMAL.
        int runningAtOrBelow = 0;
        for (int i = WorkBand.VALUES.length - 1; i > band.ordinal(); i--) {
            runningAtOrBelow += this.runningByBand[i];
        }
        for (int i = band.ordinal(); i >= 0; i--) {
            runningAtOrBelow += this.runningByBand[i];
            if (runningAtOrBelow >= limitOf(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * How many threads may run at the given band or any lower band.
     */
    private int limitOf(int band) {
        float share = this.bandShares[band];
        // For example, 8 threads at a share of 0.3 gives round(2.4) = 2, and a share of 0.05 gives
        // 0.4, raised to 1. So every band can run at least one thread.
        if (share >= 1.0F) {
            return this.maxThreads;
        }
        return Math.max(1, Math.round(this.maxThreads * share));
    }

    /**
     * First running entry with the same serialization key.
     */
    @Nullable
    private Entry<?> findHolder(@Nonnull Object key) {
        for (Entry<?> entry : this.running) {
            Object runningKey = entry.item.getSerialKey();
            // This calls the user key's equals, which may throw. findAdmissible handles that.
            if (runningKey != null && key.equals(runningKey)) {
                return entry;
            }
        }
        return null;
    }

    @Nonnull
    private List<Entry<?>> removeIf(@Nonnull Predicate<Entry<?>> filter) {
        ArrayList<Entry<?>> removed = new ArrayList<>();
        // The wrapper records each removed entry in the order the heaps and waiter lists are
        // visited.
        Predicate<Entry<?>> collect = candidate -> {
            if (!filter.test(candidate)) {
                return false;
            }
            removed.add(candidate);
            return true;
        };

        for (WorkBucket bucket : this.buckets) {
            for (PriorityQueue<Entry<?>> heap : bucket.pending) {
                // PriorityQueue.removeIf keeps the remaining heap ordered.
                heap.removeIf(collect);
            }
        }
        for (Entry<?> holder : this.running) {
            if (holder.waiters != null) {
                holder.waiters.removeIf(collect);
            }
        }

        for (Entry<?> entry : removed) {
            // holder is cleared so that a removed parked entry no longer points at the entry it
            // waited on.
            entry.holder = null;
            markRemoved(entry);
        }

        return removed;
    }

    /**
     * Re-reads the priority of a pending entry from its work item.
     */
    private void readPriority(@Nonnull Entry<?> entry) {
        // The count moves from the old band to the new one, and pendingCount stays unchanged. The
        // caller must put the entry into the heap of its new band.
        this.pendingByBand[entry.band.ordinal()]--;
        if (entry.band == WorkBand.LOW) {
            entry.bucket.pendingLowCount--;
        }
        entry.band = entry.item.getBand();
        entry.cost = entry.item.getCost();

        this.pendingByBand[entry.band.ordinal()]++;
        if (entry.band == WorkBand.LOW) {
            entry.bucket.pendingLowCount++;
        }
    }

    private void markRemoved(@Nonnull Entry<?> entry) {
        // This does not touch heaps or waiter lists, so the caller removes the entry from those.
        // Clearing pending keeps remove from counting it out twice.
        entry.pending = false;
        this.pendingCount--;
        this.pendingByBand[entry.band.ordinal()]--;
        entry.bucket.pendingCount--;
        entry.scope.pendingCount--;
        if (entry.band == WorkBand.LOW) {
            entry.bucket.pendingLowCount--;
        }
    }

    static final class Entry<T> {
        @Nonnull
        final WorkItem<T> item;
        @Nonnull
        final WorkScope scope;
        @Nonnull
        final WorkBucket bucket;
        final boolean helper;
        final CompletableFuture<T> future = new CompletableFuture<>();
        long sequence;
        WorkBand band = WorkBand.LOW;
        float cost;
        boolean pending;
        /**
         * The running entry it parks on.
         */
        @Nullable
        Entry<?> holder;
        /**
         * Parked entries on this running entry.
         */
        @Nullable
        List<Entry<?>> waiters;
        /**
         * Set when the serialization key could not be evaluated.
         */
        @Nullable
        Throwable keyFailure;
        /**
         * Band the entry occupies as a thread; may differ from the queue band
         * if the item was re-prioritized while running.
         */
        @Nullable
        WorkBand runningBand;
        /**
         * Thread and start instant of the execution.
         */
        @Nullable
        Thread thread;
        long startNanos;

        Entry(@Nonnull WorkItem<T> item, @Nonnull WorkScope scope) {
            this(item, scope, false);
        }

        Entry(@Nonnull WorkItem<T> item, @Nonnull WorkScope scope, boolean helper) {
            this.item = item;
            this.scope = scope;
            this.bucket = scope.getBucket();
            this.helper = helper;
        }
    }
}
