/*
 * Adapts an int supplier that may throw checked exceptions to IntSupplier.
 */
package com.hypixel.hytale.sneakythrow.supplier;

import com.hypixel.hytale.sneakythrow.SneakyThrow;

import java.util.function.IntSupplier;

@FunctionalInterface
public interface ThrowableIntSupplier<E extends Throwable> extends IntSupplier {
   int getAsIntNow() throws E;

   /**
    * Any throwable from getAsIntNow propagates unwrapped, so callers may see checked exceptions
    * not declared here.
    */
   default int getAsInt() {
      try {
         return this.getAsIntNow();
      } catch (Throwable e) {
         throw SneakyThrow.sneakyThrow(e);
      }
   }
}
