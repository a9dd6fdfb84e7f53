package com.hypixel.hytale.server.core.universe.world.spawn;

import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.universe.world.World;

import java.util.UUID;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * A fixed list of spawn points; each player always gets the same one (by UUID). Without points, the origin.
 */
public class IndividualSpawnProvider implements ISpawnProvider {
   @Nonnull
   private final Transform[] spawnPoints;

   public IndividualSpawnProvider(@Nonnull Transform[] spawnPoints) {
      this.spawnPoints = spawnPoints;
   }

   @Nonnull
   @Override
   public Transform getSpawnPoint(@Nonnull World world, @Nonnull UUID playerUuid) {
      // floorMod keeps the index in range for negative hashes: a hash of -7 with 3 points gives 2,
      // where % would give -1. Each call returns a new Transform, and an empty array gives the
      // origin with a default rotation.
      return this.spawnPoints.length == 0
         ? new Transform(new Vector3d(), new Rotation3f())
         : new Transform(this.spawnPoints[Math.floorMod(playerUuid.hashCode(), this.spawnPoints.length)]);
   }
}
