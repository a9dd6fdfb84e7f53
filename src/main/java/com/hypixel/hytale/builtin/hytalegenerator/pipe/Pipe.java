/*
 * Groups pipe consumer types. One receives each value together with the Control it can use to
 * stop.
 */
package com.hypixel.hytale.builtin.hytalegenerator.pipe;

import javax.annotation.Nonnull;

/**
 * Consumers that values are pushed into, one at a time.
 */
public interface Pipe {
   @FunctionalInterface
   interface One<T> {
      void accept(@Nonnull T value, @Nonnull Control control);
   }
}
