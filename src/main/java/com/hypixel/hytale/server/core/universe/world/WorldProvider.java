/*
 * Single-accessor interface whose getter must never return null.
 */
package com.hypixel.hytale.server.core.universe.world;

import javax.annotation.Nonnull;

/**
 * Anything that belongs to one world and can name it.
 */
public interface WorldProvider {
   @Nonnull
   World getWorld();
}
