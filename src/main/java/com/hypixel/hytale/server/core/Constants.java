/*
 * Holds two values fixed when the class loads: whether the single-player option is present in the
 * option set, and the relative universe folder the server opens at start.
 */
package com.hypixel.hytale.server.core;

import java.nio.file.Path;

import javax.annotation.Nonnull;

/**
 * Server-wide constants fixed at start.
 */
public final class Constants {
   /** Whether this server hosts a single player's game rather than a dedicated server. */
   public static final boolean SINGLEPLAYER = Options.getOptionSet().has(Options.SINGLEPLAYER);
   /** The folder, below the working folder, that holds the worlds and universe-wide data. */
   @Nonnull
   public static final Path UNIVERSE_PATH = Path.of("universe");

   private Constants() {
   }
}
