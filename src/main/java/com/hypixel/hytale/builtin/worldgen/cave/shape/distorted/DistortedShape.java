/*
 * Defines a point test for a cave shape and a factory that fixes width, height and length into one
 * test object.
 */
package com.hypixel.hytale.builtin.worldgen.cave.shape.distorted;

import javax.annotation.Nonnull;

/**
 * A cave shape in its own frame, the node's axis along z from 0 to its length.
 */
public interface DistortedShape {
   /**
    * Whether the local point lies inside the shape.
    */
   boolean isInside(double x, double y, double z);

   @FunctionalInterface
   interface Factory {
      @Nonnull
      DistortedShape create(double width, double height, double length);
   }
}
