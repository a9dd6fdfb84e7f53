package com.hypixel.hytale.server.core.work;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A unit of work scheduled by a {@link WorkPool}.
 * <p>
 * Implement {@link #run()} with the work and call {@link #setPriority(WorkBand, float)}
 * at any point beforehand or from within, e.g. to follow a changing distance
 * to the observer. The work must be executed only via the pool.
 *
 * @param <T> the result type of the work
 */
public abstract class WorkItem<T> {
    /**
     * The cost that ranks last inside a band.
     */
    public static final float LOWEST_PRIORITY_COST = Float.MAX_VALUE;

    /**
     * The handle gives an atomic compare-and-set on future, so only one submission can attach at a
     * time.
     */
    private static final VarHandle FUTURE;

    static {
        try {
            MethodHandles.Lookup lookup = MethodHandles.lookup();
            FUTURE = lookup.findVarHandle(WorkItem.class, "future", CompletableFuture.class);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * Shared identity of the serialization: at most one work item with the
     * same key runs at a time, the pool does not start the next one until the
     * current one has finished.
     */
    @Nullable
    private final Object serialKey;
    @Nonnull
    private volatile WorkBand band = WorkBand.LOW;
    private volatile float cost = Float.MAX_VALUE;
    private volatile boolean cancelled;
    @Nullable
    private volatile CompletableFuture<T> future;
    @Nullable
    private volatile WorkScope scope;
    @Nullable
    private volatile Thread runner;

    protected WorkItem() {
        this(null);
    }

    /**
     * @param serialKey the identity to serialize against, or null if the item
     *                  runs independently
     */
    protected WorkItem(@Nullable Object serialKey) {
        this.serialKey = serialKey;
    }

    /**
     * A work item that only returns the given result.
     */
    @Nonnull
    public static <T> WorkItem<T> completed(@Nullable T result) {
        return new Completed<>(result);
    }

    /**
     * Performs the work.
     */
    protected abstract T run() throws Exception;

    /**
     * Runs the parts concurrently with the help of idle threads of the pool
     * and waits for all of them. Call only from {@link #run()}.
     *
     * @throws IllegalStateException if not called from the running work item
     */
    protected final void runParts(@Nonnull List<? extends Runnable> parts) {
        runParts(parts, WorkBand.LOW);
    }

    /**
     * As {@link #runParts(List)} but the helper threads for the parts are
     * scheduled at the given band.
     */
    protected final void runParts(@Nonnull List<? extends Runnable> parts, @Nonnull WorkBand band) {
        Objects.requireNonNull(band, "band");
        WorkScope scope = this.scope;
        // Both checks are needed. scope proves the item is attached, and runner proves the caller
        // is the executing thread and not another thread holding the item.
        if (scope == null || this.runner != Thread.currentThread()) {
            throw new IllegalStateException("runParts must be called from run() of a submitted work item");
        }
        scope.runParts(this, parts, band);
    }

    /**
     * Sets the priority of the work.
     *
     * @param band the tier class of the work
     * @param cost the order value inside the tier, smaller values rank earlier
     */
    public final void setPriority(@Nonnull WorkBand band, float cost) {
        // Band and cost are two separate volatile writes. The queue picks up both on its next
        // refresh.
        this.band = Objects.requireNonNull(band, "band");
        this.cost = cost;
    }

    @Nonnull
    public final WorkBand getBand() {
        return this.band;
    }

    public final float getCost() {
        return this.cost;
    }

    /**
     * Cancels the work item and its submitted future, if any.
     */
    public final void cancel() {
        // The flag is written before future is read, and attach publishes future before reading
        // the flag. So a racing cancel and attach always cancel the future on one side or the
        // other.
        this.cancelled = true;
        CompletableFuture<T> submitted = this.future;
        if (submitted != null) {
            submitted.cancel(false);
        }
    }

    public final boolean isCancelled() {
        if (this.cancelled) {
            return true;
        }
        // This also reports a future cancelled directly by whoever holds it.
        CompletableFuture<T> submitted = this.future;
        return submitted != null && submitted.isCancelled();
    }

    @Nullable
    final Object getSerialKey() {
        return this.serialKey;
    }

    final void attach(@Nonnull CompletableFuture<T> submitted, @Nonnull WorkScope owner) {
        // The compare-and-set from null makes a second submit fail until detach clears future.
        if (!FUTURE.compareAndSet(this, null, submitted)) {
            throw new IllegalStateException("The work item is already submitted");
        }
        // scope is set only after the future is attached, so runParts cannot pass before
        // attachment.
        this.scope = owner;
        if (this.cancelled) {
            submitted.cancel(false);
        }
    }

    final void detach() {
        // Clearing future allows resubmission. The cancelled flag is kept, so a cancelled item
        // cancels every later submission at once.
        this.scope = null;
        this.future = null;
    }

    final void setRunner(@Nullable Thread thread) {
        this.runner = thread;
    }

    /**
     * This item has no serial key and keeps the default LOW band and maximum cost.
     */
    static final class Completed<T> extends WorkItem<T> {
        @Nullable
        private final T result;

        Completed(@Nullable T result) {
            this.result = result;
        }

        @Nullable
        @Override
        protected T run() {
            return this.result;
        }
    }
}
