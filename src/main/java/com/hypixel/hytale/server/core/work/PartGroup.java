package com.hypixel.hytale.server.core.work;

import java.util.List;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Shared state of one parts group: a counter-based iterator the owner and any
 * idle threads pull from as well as the tally of parts still running.
 */
final class PartGroup {
    @Nonnull
    private final List<? extends Runnable> parts;

    private final ReentrantLock lock = new ReentrantLock();
    /**
     * Signalled after each part ends.
     */
    private final Condition partEnded = this.lock.newCondition();
    /**
     * Both counters are guarded by the lock. nextPart only grows, and runningParts counts parts
     * claimed but not yet ended.
     */
    private int nextPart;
    private int runningParts;
    @Nullable
    private Throwable failure;

    PartGroup(@Nonnull List<? extends Runnable> parts) {
        this.parts = parts;
    }

    /**
     * Pulls and runs parts until every part has been started.
     */
    void work() {
        while (true) {
            Runnable part;
            this.lock.lock();
            try {
                // Once every part is claimed this returns, even while other threads still run
                // parts. Only workAndAwait waits for those.
                if (this.nextPart >= this.parts.size()) {
                    return;
                }
                part = this.parts.get(this.nextPart++);
                // The count rises under the same lock as the claim, so a waiter never sees zero
                // between a claim and its start.
                this.runningParts++;
            } finally {
                this.lock.unlock();
            }

            Throwable thrown = null;
            // Throwable is caught so that a failing part still decrements the count and the loop
            // goes on with the remaining parts.
            try {
                part.run();
            } catch (Throwable t) {
                thrown = t;
            } finally {
                this.lock.lock();
                try {
                    this.runningParts--;
                    // Only the first failure is kept. Later ones are dropped.
                    if (thrown != null && this.failure == null) {
                        this.failure = thrown;
                    }
                    // signalAll wakes the owner in workAndAwait, which rechecks the count.
                    this.partEnded.signalAll();
                } finally {
                    this.lock.unlock();
                }
            }
        }
    }

    /**
     * Pulls and runs parts, then waits for every part still running to finish.
     */
    void workAndAwait() {
        work();
        this.lock.lock();
        try {
            // The loop guards against spurious wakeups. Interrupts are ignored, so the owner
            // returns only after every claimed part has ended.
            while (this.runningParts > 0) {
                this.partEnded.awaitUninterruptibly();
            }
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * The first part that failed, if any part failed.
     */
    @Nullable
    Throwable failure() {
        this.lock.lock();
        try {
            return this.failure;
        } finally {
            this.lock.unlock();
        }
    }

    /**
     * Work item that pulls and runs parts of a parts group.
     */
    static final class Helper extends WorkItem<Void> {
        @Nonnull
        private final PartGroup group;

        Helper(@Nonnull PartGroup group) {
            this.group = group;
        }

        @Nullable
        @Override
        protected Void run() {
            // A helper returns as soon as no part is left to claim. It does not wait for parts
            // running elsewhere.
            this.group.work();
            return null;
        }
    }
}
