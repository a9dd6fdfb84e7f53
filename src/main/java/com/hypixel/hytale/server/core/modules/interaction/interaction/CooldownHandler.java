/*
 * Records, per cooldown id, the System.nanoTime value at which that cooldown ends. resetCooldown
 * writes that value and isOnCooldown compares it with the current time.
 */
package com.hypixel.hytale.server.core.modules.interaction.interaction;

import it.unimi.dsi.fastutil.objects.Object2LongMap;
import it.unimi.dsi.fastutil.objects.Object2LongOpenHashMap;

import javax.annotation.Nonnull;

/**
 * The cooldowns of one entity's interactions, by cooldown id, as the time each one ends.
 */
public class CooldownHandler {
   private final Object2LongMap<String> endNanos = new Object2LongOpenHashMap<>();

   /**
    * Starts the cooldown again from now, for the given seconds.
    */
   public void resetCooldown(@Nonnull String id, float seconds) {
      // Example: 1.5 seconds becomes 1,500,000,000 ns past now. A repeated id overwrites its old
      // end time.
      this.endNanos.put(id, System.nanoTime() + (long)(seconds * 1.0E9));
   }

   public boolean isOnCooldown(@Nonnull String id) {
      // Comparing the difference with zero, rather than comparing the two times, stays correct if
      // nanoTime wraps. An unknown id, or one reset with zero or negative seconds, is not on
      // cooldown.
      return this.endNanos.containsKey(id) && this.endNanos.getLong(id) - System.nanoTime() > 0L;
   }
}
