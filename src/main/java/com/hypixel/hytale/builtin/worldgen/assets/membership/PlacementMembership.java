/*
 * Exposes a placement's parent id, an optional order, a convertedPin flag, and a seed index with
 * its own presence check.
 */
package com.hypixel.hytale.builtin.worldgen.assets.membership;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public interface PlacementMembership {
   @Nonnull
   String parent();

   @Nullable
   Integer order();

   boolean convertedPin();

   int seedIndex();

   boolean hasSeedIndex();
}
