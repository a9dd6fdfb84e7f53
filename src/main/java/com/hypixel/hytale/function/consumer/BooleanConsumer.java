/*
 * Takes a primitive boolean, so no Boolean is boxed per call.
 */
package com.hypixel.hytale.function.consumer;

/**
 * A consumer of a primitive boolean.
 */
@FunctionalInterface
public interface BooleanConsumer {
   void accept(boolean value);
}
