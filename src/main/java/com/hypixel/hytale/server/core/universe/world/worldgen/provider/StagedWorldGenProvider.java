/*
 * Splits loading a world generator into two steps: buildCandidate produces a Candidate wrapping an
 * IWorldGen, and installCandidate later takes that candidate with an Installer callback that
 * receives an IWorldGen.
 */
package com.hypixel.hytale.server.core.universe.world.worldgen.provider;

import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenLoadException;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapLoadException;

import javax.annotation.Nonnull;

public interface StagedWorldGenProvider extends IWorldGenProvider {
   @Nonnull
   StagedWorldGenProvider.Candidate buildCandidate() throws WorldGenLoadException;

   /**
    * The two calls throw different exceptions: building fails with WorldGenLoadException, while
    * installing and the Installer callback fail with WorldMapLoadException.
    */
   boolean installCandidate(@Nonnull StagedWorldGenProvider.Candidate candidate, @Nonnull StagedWorldGenProvider.Installer installer) throws WorldMapLoadException;

   public interface Candidate {
      @Nonnull
      IWorldGen generator();
   }

   @FunctionalInterface
   public interface Installer {
      void install(@Nonnull IWorldGen generator) throws WorldMapLoadException;
   }
}
