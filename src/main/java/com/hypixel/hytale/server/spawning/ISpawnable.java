/*
 * Describes something the spawning code can place: an identifier, a spawn test yielding a
 * SpawnTestResult, a drop-height check flag and movement modes, all evaluated against one
 * SpawningContext.
 */
package com.hypixel.hytale.server.spawning;

import com.hypixel.hytale.server.npc.movement.MovementMode;
import com.hypixel.hytale.server.spawning.util.SpawnPositionPlacement;

import java.util.Set;

import javax.annotation.Nonnull;

public interface ISpawnable {
   @Nonnull
   String getIdentifier();

   @Nonnull
   SpawnTestResult canSpawn(@Nonnull SpawningContext context);

   boolean requiresSpawnDropHeightCheck(@Nonnull SpawningContext context);

   /**
    * Unless overridden, placement is on the ground.
    */
   @Nonnull
   default SpawnPositionPlacement getSpawnPlacement(@Nonnull SpawningContext context) {
      return SpawnPositionPlacement.ON_GROUND;
   }

   /**
    * Fills the three caller-supplied sets instead of returning a value.
    */
   void getMovementModes(
      @Nonnull SpawningContext context, @Nonnull Set<MovementMode> primaryModes, @Nonnull Set<MovementMode> secondaryModes, @Nonnull Set<MovementMode> tertiaryModes
   );
}
