/*
 * Lets checked throwables escape code that cannot declare them, by casting through an inferred
 * generic exception type.
 */
package com.hypixel.hytale.sneakythrow;

import com.hypixel.hytale.sneakythrow.supplier.ThrowableSupplier;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * Rethrows any throwable, checked ones included, without declaring or wrapping it.
 */
public final class SneakyThrow {
   private SneakyThrow() {
   }

   /**
    * Throws the given throwable as it is. The declared return lets callers write {@code throw sneakyThrow(t)} so the
    * compiler sees the branch end.
    */
   @Nonnull
   public static RuntimeException sneakyThrow(@Nonnull Throwable t) {
      // E is bound to RuntimeException here, so the compiler asks for no throws clause; the method
      // never returns normally.
      return SneakyThrow.<RuntimeException>throwAs(t);
   }

   /**
    * The runnable as a plain Runnable; whatever it throws passes through unwrapped.
    */
   @Nonnull
   public static <E extends Throwable> Runnable sneakyRunnable(@Nonnull ThrowableRunnable<E> runnable) {
      // No wrapper is built: the argument itself is returned, which compiles only because
      // ThrowableRunnable is a Runnable.
      return runnable;
   }

   /**
    * The supplier as a plain Supplier; whatever it throws passes through unwrapped.
    */
   @Nonnull
   public static <T, E extends Throwable> Supplier<T> sneakySupplier(@Nonnull ThrowableSupplier<T, E> supplier) {
      return supplier;
   }

   @SuppressWarnings("unchecked")
   private static <E extends Throwable> E throwAs(@Nonnull Throwable t) throws E {
      // The cast is unchecked and erased, so no ClassCastException occurs and t itself, of
      // whatever type, is thrown.
      throw (E) t;
   }
}
