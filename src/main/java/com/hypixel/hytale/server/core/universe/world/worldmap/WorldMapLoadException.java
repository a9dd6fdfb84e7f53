/*
 * A checked exception raised when a world map generator cannot be built, with a message and an
 * optional cause.
 */
package com.hypixel.hytale.server.core.universe.world.worldmap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A world map generator could not be installed.
 */
public class WorldMapLoadException extends Exception {
   public WorldMapLoadException(@Nonnull String message, @Nullable Throwable cause) {
      super(message, cause);
   }
}
