/*
 * Adapts a supplier that may throw checked exceptions to Supplier.
 */
package com.hypixel.hytale.sneakythrow.supplier;

import com.hypixel.hytale.sneakythrow.SneakyThrow;

import java.util.function.Supplier;

@FunctionalInterface
public interface ThrowableSupplier<T, E extends Throwable> extends Supplier<T> {
   T getNow() throws E;

   /**
    * Rethrows any failure of getNow unwrapped, whether it is checked or not.
    */
   default T get() {
      try {
         return this.getNow();
      } catch (Throwable e) {
         throw SneakyThrow.sneakyThrow(e);
      }
   }
}
