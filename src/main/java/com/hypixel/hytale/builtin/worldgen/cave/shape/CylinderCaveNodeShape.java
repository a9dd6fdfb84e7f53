/*
 * Holds a cylinder node's settings as a record tagged CYLINDER; its fields match the pipe record
 * exactly, so only getShapeType tells the two apart.
 */
package com.hypixel.hytale.builtin.worldgen.cave.shape;

import com.hypixel.hytale.procedurallib.supplier.IDoubleRange;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A cylinder cave node: a tube of the length whose radius goes from the end radius through the
 * middle radius (if any) to the end radius.
 */
public final class CylinderCaveNodeShape {
   private CylinderCaveNodeShape() {
   }

   /**
    * @param inheritParentRadius start with the radius the parent node ends with
    */
   public record CylinderCaveNodeShapeGenerator(
      @Nonnull IDoubleRange radius, @Nullable IDoubleRange middleRadius, @Nonnull IDoubleRange length, boolean inheritParentRadius
   ) implements CaveNodeShapeEnum.CaveNodeShapeGenerator {
      /**
       * Fixed tag, independent of any field value.
       */
      @Override
      public CaveNodeShapeEnum getShapeType() {
         return CaveNodeShapeEnum.CYLINDER;
      }
   }
}
