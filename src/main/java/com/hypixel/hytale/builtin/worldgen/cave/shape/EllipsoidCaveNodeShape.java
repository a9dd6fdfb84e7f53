/*
 * Holds an ellipsoid node's settings as a record tagged ELLIPSOID, with a separate radius range
 * for each of the x, y and z axes.
 */
package com.hypixel.hytale.builtin.worldgen.cave.shape;

import com.hypixel.hytale.procedurallib.supplier.IDoubleRange;

import javax.annotation.Nonnull;

/**
 * An ellipsoid cave node with a radius per axis.
 */
public final class EllipsoidCaveNodeShape {
   private EllipsoidCaveNodeShape() {
   }

   public record EllipsoidCaveNodeShapeGenerator(@Nonnull IDoubleRange radiusX, @Nonnull IDoubleRange radiusY, @Nonnull IDoubleRange radiusZ)
      implements CaveNodeShapeEnum.CaveNodeShapeGenerator {
      @Override
      public CaveNodeShapeEnum getShapeType() {
         return CaveNodeShapeEnum.ELLIPSOID;
      }
   }
}
