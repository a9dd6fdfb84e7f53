package com.hypixel.hytale.server.core.universe.world.storage;

import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;

/**
 * A lock-free gate deciding whether a job for some coordinate still needs to run. The whole state is a
 * single {@link AtomicLong} packing a {@link #DROPPED} flag, a {@link #KEPT} flag and a joiner count in
 * the low bits. Once {@code DROPPED} is set it is never cleared.
 */
final class StillNeededGate {

   /**
    * Flags sit at bits 62 and 61, clear of the sign bit. The joiner count in the low bits must
    * stay below 2^61 or it carries into KEPT.
    */
   private static final long DROPPED = 1L << 62;
   private static final long KEPT = 1L << 61;

   private final AtomicLong state = new AtomicLong();
   private final BooleanSupplier isNeeded;

   StillNeededGate(@Nonnull BooleanSupplier isNeeded) {
      this.isNeeded = isNeeded;
   }

   /**
    * Returns whether the job should run. A dropped gate answers {@code false} without consulting
    * {@code isNeeded}. A kept gate answers {@code true}. Otherwise, if the predicate reports the coordinate
    * as no longer needed, the gate tries to stamp {@code DROPPED}; if that CAS loses to a concurrent change,
    * the result follows whether the gate ended up dropped.
    */
   boolean test() {
      long s0 = this.state.get();
      if ((s0 & DROPPED) != 0L) return false;
      // Once any joiner has asked to keep the gate, isNeeded is no longer consulted.
      if ((s0 & KEPT) != 0L || this.isNeeded.getAsBoolean()) return true;
      // The CAS is against the state read above, so a join or keep that lands in between makes the
      // drop fail.
      if (this.state.compareAndSet(s0, s0 | DROPPED)) return false;
      // The state changed under us (e.g. a joiner landed); run unless it has been dropped meanwhile.
      return !this.isDropped();
   }

   /** Returns whether the gate has been stamped {@code DROPPED}. */
   boolean isDropped() {
      return (this.state.get() & DROPPED) != 0L;
   }

   // Adds one joiner and, if keep is set, marks the gate KEPT. Fails once the gate is DROPPED.
   boolean tryJoin(boolean keep) {
      long s;
      do {
         s = this.state.get();
         if ((s & DROPPED) != 0L) return false;
      } while (!this.state.compareAndSet(s, s + 1L | (keep ? KEPT : 0L)));
      return true;
   }
}
