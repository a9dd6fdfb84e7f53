package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.common.util.CompletableFutureUtil;
import com.hypixel.hytale.server.core.work.PlayerProximity;
import com.hypixel.hytale.server.core.work.WorkItem;
import com.hypixel.hytale.server.core.work.WorkScope;
import com.hypixel.hytale.sneakythrow.SneakyThrow;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiConsumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Live {@link WorkItem} requests submitted to a {@link WorkScope}, keyed by their target. Each request's
 * {@link PlayerProximity} can be refreshed from a {@link Priority}, and requests whose {@link StillNeededGate}
 * reports them as no longer needed are cancelled.
 *
 * <p>{@code requests} is a {@link ConcurrentHashMap}; a request removes its own entry once its work completes.
 */
final class GenerationRequests<K> {

    private final ConcurrentHashMap<K, Request> requests = new ConcurrentHashMap<>();
    private volatile boolean stopped;

    /** Resolves a key's current {@link PlayerProximity} value. */
    @FunctionalInterface
    interface Priority<K> {
        float of(@Nonnull K key);
    }

    @Nonnull
    <T> CompletableFuture<T> submit(
            @Nullable WorkScope scope,
            @Nonnull K key,
            @Nonnull WorkItem<T> item,
            @Nullable StillNeededGate gate,
            float initialProximity) {
        // Without a scope nothing is submitted or tracked, and the caller gets a null result.
        if (scope == null) return CompletableFuture.completedFuture(null);
        // Proximity is set before submission, so the item already carries it when the scope first
        // sees it.
        PlayerProximity.apply(item, initialProximity);
        CompletableFuture<T> future;
        try {
            future = scope.submit(item);
        } catch (@SuppressWarnings("unused") RejectedExecutionException e) {
            // A rejected submission yields a null result, the same as a cancelled one.
            return CompletableFuture.completedFuture(null);
        }
        // An already finished future has nothing to track or cancel, so the map is left untouched.
        if (future.isDone()) return nullIfCancelledOrStopped(future);
        // The completion path only removes the entry if it is still this request, so a replacement added
        // for the same key is never evicted.
        Request request = new Request(key, item, gate);
        requests.put(key, request);
        // stop() can run between these two lines; re-check so it can neither miss this request nor let it live on
        if (stopped) item.cancel();
        // The removal is attached only after the put, so it can never run before the entry exists.
        // If the work finished in between, whenComplete runs it at once.
        return nullIfCancelledOrStopped(future.whenComplete(request));
    }

    /** Re-evaluates a single request's proximity against the given policy. */
    void setPriority(@Nonnull K key, @Nonnull Priority<K> priority) {
        Request request = requests.get(key);
        // A key with no live request, whether finished or never tracked, is a no-op.
        if (request != null) PlayerProximity.apply(request.item, priority.of(key));
    }

    /**
     * Re-evaluates every request: cancels any whose gate reports it as no longer needed, and refreshes the
     * {@link PlayerProximity} of the rest from the given policy.
     */
    void refresh(@Nonnull Priority<K> priority) {
        for (Request request : requests.values()) {
            // test() may stamp the gate DROPPED, and a dropped gate stays dropped. Cancelled
            // requests leave the map through their own completion, not here.
            if (request.gate != null && !request.gate.test()) request.item.cancel();
            else PlayerProximity.apply(request.item, priority.of(request.key));
        }
    }

    // Cancels every in-flight request. stopped flips first so results completing afterwards are dropped,
    // and a concurrent submit sees the flag through its own check.
    void stop() {
        stopped = true;
        requests.values().forEach(request -> request.item.cancel());
    }

    /** Current number of in-flight requests. */
    int size() {
        return requests.size();
    }

    // Cancellation is not an error: treat it as an aborted result (null) rather than rethrowing.
    // Results arriving after stop() are dropped as well. Any other failure still propagates.
    @Nonnull
    private <T> CompletableFuture<T> nullIfCancelledOrStopped(@Nonnull CompletableFuture<T> future) {
        return future.handle((value, failure) -> {
            // A successful result is still discarded once stop() has run.
            if (failure == null) return stopped ? null : value;
            if (CompletableFutureUtil.isCanceled(failure)) return null;
            throw SneakyThrow.sneakyThrow(failure);
        });
    }

    private final class Request implements BiConsumer<Object, Throwable> {
        @Nonnull
        private final K key;
        @Nonnull
        private final WorkItem<?> item;
        @Nullable
        private final StillNeededGate gate;

        private Request(@Nonnull final K key, @Nonnull final WorkItem<?> item, @Nullable final StillNeededGate gate) {
            this.key = key;
            this.item = item;
            this.gate = gate;
        }

        @Override
        public void accept(@Nullable Object value, @Nullable Throwable failure) {
            requests.remove(key, this);
        }
    }
}
