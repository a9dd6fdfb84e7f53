/*
 * Reads and raises one level per progression key, stored in the GameFlagsResource under that key.
 * Upgrades raise it, and the restore system reads it to lift blocks entering a world.
 */
package com.hypixel.hytale.builtin.augmentblocks.progression;

import com.hypixel.hytale.builtin.gameflags.GameFlagsResource;
import com.hypixel.hytale.server.core.universe.world.World;

import javax.annotation.Nonnull;

/**
 * The shared progression of augment blocks: one level per progression key, kept as the game flag of that key, so it
 * holds across worlds and restarts and only ever rises.
 */
public final class AugmentProgression {
   private AugmentProgression() {
   }

   /**
    * Worlds deleted when removed (temporary copies) neither raise nor take the shared progression.
    */
   public static boolean participates(@Nonnull World world) {
      return !world.getWorldConfig().isDeleteOnRemove();
   }

   public static int getLevel(@Nonnull String key) {
      return GameFlagsResource.get().getLevel(key);
   }

   /**
    * Raises the key's level to the given one; a lower level changes nothing.
    */
   public static void raise(@Nonnull String key, int level) {
      GameFlagsResource flags = GameFlagsResource.get();
      // Equal or lower levels skip the write: at 7, raising to 5 or 7 keeps 7, and raising to 8
      // stores 8.
      if (level > flags.getLevel(key)) {
         flags.setLevel(key, level);
      }
   }
}
