/*
 * Reuses zstd compression contexts across threads through a fixed array of slots split into 16
 * stripes. A thread works only on the stripe picked from its thread id: acquire takes any filled
 * slot or makes a new context, then sets the level. release resets a healthy context and puts it
 * in an empty slot, and closes it when it failed, cannot be reset or finds the stripe full. Slots
 * change only through atomic VarHandle operations, so one context is never handed to two threads.
 */
package com.hypixel.hytale.storage;

import com.github.luben.zstd.ZstdCompressCtx;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

final class ZstdCompressorPool {
   private static final int STRIPES = 16;
   private static final int SLOTS_PER_STRIPE = 8;
   private static final int STRIDE = 16;
   /**
    * 16 stripes × 16 stride = 256 entries, of which only 8 per stripe are used, so at most 128
    * contexts are kept.
    */
   private static final ZstdCompressCtx[] SLOTS = new ZstdCompressCtx[256];
   private static final VarHandle SLOT = MethodHandles.arrayElementVarHandle(ZstdCompressCtx[].class);

   private ZstdCompressorPool() {
   }

   @Nonnull
   static ZstdCompressCtx acquire(int level) {
      int base = base();
      ZstdCompressCtx ctx = take(base);
      if (ctx == null) {
         ctx = new ZstdCompressCtx();
      }

      // The level is set on every acquire because a pooled context may last have been used at
      // another level.
      ctx.setLevel(level);
      return ctx;
   }

   static void release(@Nullable ZstdCompressCtx ctx, boolean failed) {
      if (ctx != null) {
         // A context from a failed operation is never reused.
         if (failed) {
            ctx.close();
         } else {
            try {
               ctx.reset();
            } catch (RuntimeException e) {
               ctx.close();
               return;
            }

            int base = base();
            // When all eight slots of the stripe are taken, the context is closed rather than
            // kept.
            if (!give(base, ctx)) {
               ctx.close();
            }
         }
      }
   }

   /**
    * A snapshot only, since other threads may fill or empty slots during the scan.
    */
   static int retained() {
      int total = 0;

      for (int stripe = 0; stripe < 16; stripe++) {
         int base = stripe * 16;

         for (int i = 0; i < 8; i++) {
            if (SLOT.getVolatile(SLOTS, base + i) != null) {
               total++;
            }
         }
      }

      return total;
   }

   static void clear() {
      for (int stripe = 0; stripe < 16; stripe++) {
         int base = stripe * 16;

         for (int i = 0; i < 8; i++) {
            ZstdCompressCtx ctx = (ZstdCompressCtx)SLOT.getAndSet(SLOTS, base + i, null);
            if (ctx != null) {
               ctx.close();
            }
         }
      }
   }

   @Nullable
   private static ZstdCompressCtx take(int base) {
      for (int i = 0; i < 8; i++) {
         // The cheap read skips empty slots, and getAndSet still settles a race with another
         // thread on the same slot.
         if (SLOT.getAcquire(SLOTS, base + i) != null) {
            ZstdCompressCtx ctx = (ZstdCompressCtx)SLOT.getAndSet(SLOTS, base + i, null);
            if (ctx != null) {
               return ctx;
            }
         }
      }

      return null;
   }

   private static boolean give(int base, @Nonnull ZstdCompressCtx ctx) {
      for (int i = 0; i < 8; i++) {
         // compareAndSet fails if another thread filled the slot since the read, and the loop then
         // tries the next slot.
         if (SLOT.getAcquire(SLOTS, base + i) == null && SLOT.compareAndSet(SLOTS, base + i, null, ctx)) {
            return true;
         }
      }

      return false;
   }

   // Picks the current thread's stripe; the stride is wider than the slots used per stripe.
   private static int base() {
      int stripe = (int)(Thread.currentThread().threadId() & 15L);
      return stripe * 16;
   }
}
