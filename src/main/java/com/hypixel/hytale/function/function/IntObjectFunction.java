/*
 * Takes an unboxed int plus an object of type T and returns R.
 */
package com.hypixel.hytale.function.function;

/**
 * A function of an int and an object.
 */
@FunctionalInterface
public interface IntObjectFunction<T, R> {
   R apply(int value, T object);
}
