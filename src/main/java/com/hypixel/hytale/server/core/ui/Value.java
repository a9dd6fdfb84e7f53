/*
 * Typed reference to a named value in a UI document; T only labels the expected type, and the
 * server checks neither name.
 */
package com.hypixel.hytale.server.core.ui;

import javax.annotation.Nonnull;

/**
 * A value for a UI property given by reference to a named value in a UI document, which the client
 * resolves.
 */
public record Value<T>(@Nonnull String document, @Nonnull String name) {
   @Nonnull
   public static <T> Value<T> ref(@Nonnull String document, @Nonnull String name) {
      return new Value<>(document, name);
   }
}
