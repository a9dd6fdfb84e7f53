/*
 * A load failure that must carry a diagnostic, which also becomes the exception message. A null
 * diagnostic throws NullPointerException before the superclass is built.
 */
package com.hypixel.hytale.server.core.universe.world.worldgen;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class WorldGenCompositionException extends WorldGenLoadException {
   @Nonnull
   private final String diagnostic;

   public WorldGenCompositionException(@Nonnull String diagnostic) {
      this(diagnostic, null);
   }

   public WorldGenCompositionException(@Nonnull String diagnostic, @Nullable Throwable cause) {
      super(Objects.requireNonNull(diagnostic), cause);
      this.diagnostic = diagnostic;
   }

   @Nonnull
   public String diagnostic() {
      return this.diagnostic;
   }
}
