/*
 * Pool of reusable function objects backed by a bounded queue: acquire takes a queued item or
 * creates one from the supplier, and recycle hands one back.
 */
package com.hypixel.hytale.builtin.worldgen.util;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

public class ObjectPool<T extends Function<T, T>> implements Function<T, T> {
   @Nonnull
   private final BlockingQueue<T> items;
   private final Supplier<T> supplier;

   public ObjectPool(int size, Supplier<T> supplier) {
      this.items = new ArrayBlockingQueue<>(size);
      this.supplier = supplier;
   }

   public T acquire() {
      T v = this.items.poll();
      return (T)(v == null ? this.supplier.get() : v);
   }

   public <K extends T> void recycle(@Nonnull K v) {
      // offer drops the item without error once the queue already holds size items.
      this.items.offer((T)v);
   }

   public int size() {
      return this.items.size();
   }

   public T apply(T cachedKey) {
      // Acquires an item and applies it to the argument; the item is not returned to the pool
      // here, so recycling is left to the caller.
      return this.acquire().apply(cachedKey);
   }
}
