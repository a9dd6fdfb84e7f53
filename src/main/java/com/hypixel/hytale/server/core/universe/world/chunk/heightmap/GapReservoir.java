/*
 * Holds one choice across calls: arm resets it, offer may replace it, and getFloor reads it, so
 * one instance serves one column pass at a time. Only gaps that pass the height check are counted.
 * With k such gaps, each one ends up picked with probability 1/k.
 */
package com.hypixel.hytale.server.core.universe.world.chunk.heightmap;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Picks one air gap of a column uniformly at random among those offered (reservoir sampling). It is armed with a
 * window and a minimum height; offered gaps are clipped to the window and dropped when lower than the minimum.
 */
public class GapReservoir {
   private int min;
   private int max;
   private int minSpanHeight;
   private int seen;
   private int start;
   private int end;
   private int floor;

   public void arm(int min, int max, int minSpanHeight) {
      this.min = min;
      this.max = max;
      this.minSpanHeight = minSpanHeight;
      this.seen = 0;
      this.floor = Integer.MIN_VALUE;
   }

   /**
    * A gap from {@code start} (inclusive) to {@code end} (exclusive) whose ground is at {@code floor}.
    */
   public void offer(int start, int end, int floor) {
      int from = Math.max(start, this.min);
      int to = Math.min(end, this.max + 1);
      // ++seen runs only after the span check passes. Example: with min 10, max 20 and
      // minSpanHeight 5, a gap from 5 to 30 is clipped to 10..21, a span of 11, and is counted.
      if (to - from >= this.minSpanHeight && ThreadLocalRandom.current().nextInt(++this.seen) == 0) {
         this.start = from;
         this.end = to;
         this.floor = floor;
      }
   }

   /**
    * The floor of the picked gap, or {@link Integer#MIN_VALUE} when no gap was picked since the last arm.
    */
   public int getFloor() {
      return this.floor;
   }
}
