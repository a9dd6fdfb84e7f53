package com.hypixel.hytale.component.spatial;

import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * An index of points for finding the values near a position.
 */
public interface SpatialStructure<T> {
   /**
    * Replaces the indexed points with those of {@code data}.
    */
   void rebuild(@Nonnull SpatialData<T> data);

   /**
    * Adds to {@code results} the values whose position is within {@code radius} of {@code center}.
    */
   void collect(@Nonnull Vector3d center, double radius, @Nonnull List<T> results);
}
