package com.hypixel.hytale.sneakythrow;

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
      return SneakyThrow.<RuntimeException>throwAs(t);
   }

   @SuppressWarnings("unchecked")
   private static <E extends Throwable> E throwAs(@Nonnull Throwable t) throws E {
      throw (E) t;
   }
}
