/*
 * Takes three primitive ints in one call, with no boxing or array.
 */
package com.hypixel.hytale.function.consumer;

/**
 * Accepts three ints, such as a section position.
 */
@FunctionalInterface
public interface TriIntConsumer {
   void accept(int x, int y, int z);
}
