/*
 * Immutable pair of an entity id and its position, which also reports an estimated memory
 * footprint for the generator's instruments.
 */
package com.hypixel.hytale.builtin.hytalegenerator;

import com.hypixel.hytale.builtin.hytalegenerator.engine.performanceinstruments.MemInstrument;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * One entity to place in the world: which entity, and where.
 */
public record EntityPlacementData(@Nonnull Vector3d position, @Nonnull String entityId) implements MemInstrument {
   /**
    * The estimate grows by two bytes per character. A 3-character id gives 24 + 40 + 40 + 6 = 110.
    */
   @Nonnull
   @Override
   public Report getMemoryUsage() {
      // Record header and references, the position vector, then the string and its characters.
      return new Report(24L + 40L + 40L + 2L * this.entityId.length());
   }
}
