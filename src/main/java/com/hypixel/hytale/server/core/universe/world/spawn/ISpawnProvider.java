/*
 * A single-method contract that returns a spawn transform for a player in a world; one
 * implementation can wrap another.
 */
package com.hypixel.hytale.server.core.universe.world.spawn;

import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.UUID;

import javax.annotation.Nonnull;

/**
 * Picks where a player appears in a world.
 */
public interface ISpawnProvider {
   @Nonnull
   Transform getSpawnPoint(@Nonnull World world, @Nonnull UUID playerUuid);
}
