/*
 * Passes three ints unboxed, together with one object of type T.
 */
package com.hypixel.hytale.function.consumer;

/**
 * Accepts three ints (such as a block position) and an object.
 */
@FunctionalInterface
public interface TriIntObjectConsumer<T> {
   void accept(int x, int y, int z, T value);
}
