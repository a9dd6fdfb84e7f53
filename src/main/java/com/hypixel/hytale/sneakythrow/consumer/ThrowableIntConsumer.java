/*
 * Adapts an int consumer that may throw checked exceptions to IntConsumer.
 */
package com.hypixel.hytale.sneakythrow.consumer;

import com.hypixel.hytale.sneakythrow.SneakyThrow;

import java.util.function.IntConsumer;

@FunctionalInterface
public interface ThrowableIntConsumer<E extends Throwable> extends IntConsumer {
   void acceptNow(int value) throws E;

   /**
    * Any throwable from acceptNow, checked or not, reaches the caller of accept unchanged in type.
    */
   default void accept(int value) {
      try {
         this.acceptNow(value);
      } catch (Throwable e) {
         throw SneakyThrow.sneakyThrow(e);
      }
   }
}
