/*
 * Holds the unique climate zone entries of a climate mask. Each entry pairs a zone and its parent
 * with a drawing color, a circle, search distances and a climate search rule.
 */
package com.hypixel.hytale.builtin.worldgen.climate;

import javax.annotation.Nonnull;

import org.joml.Vector2i;

/**
 * The unique zones of a climate mask.
 */
public record UniqueClimateGenerator(@Nonnull UniqueClimateGenerator.Entry[] entries) {
   /**
    * A generator with no entries, for masks that have no unique zones.
    */
   public static final UniqueClimateGenerator EMPTY = new UniqueClimateGenerator(new Entry[0]);

   /**
    * A unique zone: named by its zone SeedName, drawn in color as a circle of the radius at its
    * origin, searched with the rule between minDistance and distance.
    */
   public record Entry(
      @Nonnull String zone, @Nonnull String parent, int color, int radius, @Nonnull Vector2i origin, int minDistance, int distance, @Nonnull ClimateSearch.Rule rule
   ) {
   }
}
