/*
 * Holds only a length range in a record tagged EMPTY_LINE; with no radius or prefab there is
 * nothing to size a carved volume from.
 */
package com.hypixel.hytale.builtin.worldgen.cave.shape;

import com.hypixel.hytale.procedurallib.supplier.IDoubleRange;

import javax.annotation.Nonnull;

/**
 * A cave node that carves nothing: a line of the length that only moves where its children
 * attach.
 */
public final class EmptyLineCaveNodeShape {
   private EmptyLineCaveNodeShape() {
   }

   public record EmptyLineCaveNodeShapeGenerator(@Nonnull IDoubleRange length) implements CaveNodeShapeEnum.CaveNodeShapeGenerator {
      @Override
      public CaveNodeShapeEnum getShapeType() {
         return CaveNodeShapeEnum.EMPTY_LINE;
      }
   }
}
