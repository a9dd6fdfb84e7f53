/*
 * Pools direct ByteBuffers in power-of-two size classes from 4 KiB to 16 MiB, backed by libc
 * malloc where possible. acquire rounds a length up to a class and reuses a queued buffer or
 * allocates a new one. release puts buffers back while the retained total stays within 64 MiB and
 * frees the rest. Native bytes are counted against the same limit as the JVM's own direct buffers,
 * so the two together never exceed MaxDirectMemorySize. Concurrent queues and atomics keep the
 * counters consistent across threads.
 */
package com.hypixel.hytale.storage;

import com.sun.management.HotSpotDiagnosticMXBean;

import java.lang.foreign.FunctionDescriptor;
import java.lang.foreign.Linker;
import java.lang.foreign.MemorySegment;
import java.lang.foreign.SymbolLookup;
import java.lang.foreign.ValueLayout;
import java.lang.invoke.MethodHandle;
import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class DirectBufferPool {
   private static final int MIN_CAPACITY = 4096;
   private static final int MAX_CAPACITY = 16777216;
   /**
    * Upper bound on the bytes kept idle in the queues; extra released buffers are freed instead.
    */
   private static final long MAX_RETAINED_BYTES = 67108864L;
   /**
    * Once this many bytes come from malloc, new buffers come from ByteBuffer.allocateDirect
    * instead.
    */
   private static final long MAX_NATIVE_BYTES = 268435456L;
   private static final int MIN_CAPACITY_SHIFT = Integer.numberOfTrailingZeros(4096);
   /**
    * 24 - 12 + 1 = 13 classes, index 0 for 4 KiB up to index 12 for 16 MiB.
    */
   private static final int CLASS_COUNT = Integer.numberOfTrailingZeros(16777216) - MIN_CAPACITY_SHIFT + 1;
   private static final ConcurrentLinkedQueue<ByteBuffer>[] POOLS = newPools();
   private static final AtomicLong RETAINED_BYTES = new AtomicLong();
   /**
    * Base addresses of live malloc blocks, which tells free whether a buffer is ours to release.
    */
   private static final Set<Long> ALLOCATIONS = ConcurrentHashMap.newKeySet();
   private static final AtomicLong NATIVE_BYTES = new AtomicLong();
   private static final long MAX_DIRECT_BYTES = maxDirectBytes();
   private static final BufferPoolMXBean DIRECT_BUFFERS = directBuffers();
   private static final int RESERVE_RETRIES = 9;
   private static final MethodHandle MALLOC;
   private static final MethodHandle FREE;

   private DirectBufferPool() {
   }

   /**
    * The returned buffer may have more capacity than requested, but its limit equals length and
    * its position is zero. Lengths outside 1 to 16 MiB get an unpooled buffer of exactly that
    * size.
    */
   @Nonnull
   static ByteBuffer acquire(int length) {
      int index = classIndex(length);
      if (index < 0) {
         return allocate(length);
      } else {
         ConcurrentLinkedQueue<ByteBuffer> pool = POOLS[index];
         ByteBuffer buffer = pool.poll();
         if (buffer == null) {
            // New buffers get the full class size so that release can pool them later.
            buffer = allocate(4096 << index);
         } else {
            // A buffer leaving the queue no longer counts as retained.
            RETAINED_BYTES.addAndGet(-buffer.capacity());
         }

         buffer.clear();
         buffer.limit(length);
         return buffer;
      }
   }

   static void release(@Nullable ByteBuffer buffer) {
      if (buffer != null) {
         int capacity = buffer.capacity();
         int index = classIndex(capacity);
         // Only buffers whose capacity is exactly a class size are pooled, so odd-sized buffers
         // from the unpooled path are freed.
         if (index >= 0 && capacity == 4096 << index && RETAINED_BYTES.get() + capacity <= 67108864L) {
            RETAINED_BYTES.addAndGet(capacity);
            POOLS[index].add(buffer);
         } else {
            free(buffer);
         }
      }
   }

   static long retainedBytes() {
      return RETAINED_BYTES.get();
   }

   static int outstandingAllocations() {
      return ALLOCATIONS.size();
   }

   static long nativeBytes() {
      return NATIVE_BYTES.get();
   }

   /**
    * Frees every idle buffer; reserve also calls it to give memory back under pressure.
    */
   static void clear() {
      for (ConcurrentLinkedQueue<ByteBuffer> pool : POOLS) {
         ByteBuffer buffer;
         while ((buffer = pool.poll()) != null) {
            RETAINED_BYTES.addAndGet(-buffer.capacity());
            free(buffer);
         }
      }
   }

   // Rounds the length up to a power-of-two size class; -1 when it falls outside the pooled range.
   private static int classIndex(int length) {
      if (length > 0 && length <= 16777216) {
         // For example, length 5000 becomes highestOneBit(4999) << 1 = 8192, index 1; length 4096
         // stays 4096, index 0; length 1 is raised to 4096.
         int capacity = Math.max(4096, Integer.highestOneBit(length - 1) << 1);
         return Integer.numberOfTrailingZeros(capacity) - MIN_CAPACITY_SHIFT;
      } else {
         return -1;
      }
   }

   // Uses malloc while the native budget allows it, otherwise falls back to a JVM-managed direct buffer.
   @Nonnull
   private static ByteBuffer allocate(int capacity) {
      // The capacity is counted before allocating, and that count also covers the allocateDirect
      // fallback, so the JVM limit holds either way.
      long budgetedBytes = reserve(capacity);
      long address = 0L;

      try {
         if (budgetedBytes <= 268435456L) {
            address = malloc(capacity);
         }

         if (address == 0L) {
            return ByteBuffer.allocateDirect(capacity);
         }
      } finally {
         // On the fallback path, or if allocateDirect throws, the reservation is undone because
         // the JVM's own pool counter tracks that memory.
         if (address == 0L) {
            NATIVE_BYTES.addAndGet(-capacity);
         }
      }

      try {
         // Registered before wrapping, so the failure path below can remove it together with the
         // block and its byte count.
         ALLOCATIONS.add(address);
         return MemorySegment.ofAddress(address).reinterpret(capacity).asByteBuffer();
      } catch (Throwable e) {
         ALLOCATIONS.remove(address);
         freeAddress(address);
         NATIVE_BYTES.addAndGet(-capacity);
         throw e;
      }
   }

   /**
    * Escalates step by step: plain attempt, then dropping idle pooled buffers, then a GC request
    * and up to nine retries sleeping 1, 2, 4 … 256 ms. After one final attempt it throws
    * OutOfMemoryError.
    */
   private static long reserve(int capacity) {
      long budgetedBytes = tryReserve(capacity);
      if (budgetedBytes >= 0L) {
         return budgetedBytes;
      } else {
         clear();
         budgetedBytes = tryReserve(capacity);
         if (budgetedBytes >= 0L) {
            return budgetedBytes;
         } else {
            // A collection can run cleaners for unreachable JVM direct buffers, lowering the
            // reported direct usage.
            System.gc();
            Duration sleep = Duration.ofMillis(1L);

            for (int attempt = 0; attempt < 9; attempt++) {
               budgetedBytes = tryReserve(capacity);
               if (budgetedBytes >= 0L) {
                  return budgetedBytes;
               }

               try {
                  Thread.sleep(sleep);
               } catch (InterruptedException e) {
                  // Restores the interrupt flag and stops waiting, leaving one last reservation
                  // attempt.
                  Thread.currentThread().interrupt();
                  break;
               }

               sleep = sleep.multipliedBy(2L);
            }

            budgetedBytes = tryReserve(capacity);
            if (budgetedBytes >= 0L) {
               return budgetedBytes;
            } else {
               throw new OutOfMemoryError(
                  "Cannot reserve " + capacity + " bytes of direct buffer memory (JVM direct: " + jvmDirectBytes() + ", pool: " + NATIVE_BYTES.get() + ", limit: " + MAX_DIRECT_BYTES + ")"
               );
            }
         }
      }
   }

   /**
    * Adds first and rolls back on failure, so concurrent callers never see a total over the limit.
    * Returns the new native total, or -1 when it does not fit.
    */
   private static long tryReserve(int capacity) {
      long budgetedBytes = NATIVE_BYTES.addAndGet((long)capacity);
      if (jvmDirectBytes() + budgetedBytes <= MAX_DIRECT_BYTES) {
         return budgetedBytes;
      } else {
         NATIVE_BYTES.addAndGet((long)(-capacity));
         return -1L;
      }
   }

   private static long jvmDirectBytes() {
      // Clamped at zero so a negative report cannot enlarge the budget.
      return Math.max(0L, DIRECT_BUFFERS.getMemoryUsed());
   }

   // Only buffers backed by our own malloc are freed; JVM-managed ones are left to the GC.
   private static void free(@Nonnull ByteBuffer buffer) {
      // Clearing a duplicate makes the segment start at the buffer's base address whatever its
      // position, without changing the caller's buffer.
      ByteBuffer view = buffer.duplicate().clear();
      long address = MemorySegment.ofBuffer(view).address();
      if (ALLOCATIONS.remove(address)) {
         freeAddress(address);
         NATIVE_BYTES.addAndGet(-buffer.capacity());
      }
   }

   private static void freeAddress(long address) {
      try {
         FREE.invokeExact(MemorySegment.ofAddress(address));
      } catch (Throwable e) {
         throw new IllegalStateException("free failed", e);
      }
   }

   private static long malloc(long size) {
      try {
         return ((MemorySegment)MALLOC.invokeExact(size)).address();
      } catch (Throwable e) {
         throw new IllegalStateException("malloc failed", e);
      }
   }

   @Nonnull
   private static BufferPoolMXBean directBuffers() {
      for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
         if (pool.getName().equals("direct")) {
            return pool;
         }
      }

      throw new IllegalStateException("The JVM reports no direct buffer pool");
   }

   private static long maxDirectBytes() {
      HotSpotDiagnosticMXBean diagnostics = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class);
      long configured = Long.parseLong(diagnostics.getVMOption("MaxDirectMemorySize").getValue());
      // A value of zero means no explicit limit, so the maximum heap size is used as the limit.
      return configured > 0L ? configured : Runtime.getRuntime().maxMemory();
   }

   @Nonnull
   private static ConcurrentLinkedQueue<ByteBuffer>[] newPools() {
      ConcurrentLinkedQueue<ByteBuffer>[] pools = new ConcurrentLinkedQueue[CLASS_COUNT];

      for (int i = 0; i < CLASS_COUNT; i++) {
         pools[i] = new ConcurrentLinkedQueue<>();
      }

      return pools;
   }

   static {
      // Downcall handles for malloc(size) and free(pointer), found in the platform's default
      // libraries when the class loads.
      Linker linker = Linker.nativeLinker();
      SymbolLookup libc = linker.defaultLookup();
      MALLOC = linker.downcallHandle(libc.findOrThrow("malloc"), FunctionDescriptor.of(ValueLayout.ADDRESS, ValueLayout.JAVA_LONG));
      FREE = linker.downcallHandle(libc.findOrThrow("free"), FunctionDescriptor.ofVoid(ValueLayout.ADDRESS));
   }
}
