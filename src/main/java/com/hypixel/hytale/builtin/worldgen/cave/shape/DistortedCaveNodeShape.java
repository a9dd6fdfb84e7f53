/*
 * Holds a distorted node's settings as a record tagged DISTORTED. The factory turns one width,
 * height and length into a DistortedShape that decides which local points are inside. The nullable
 * middle and length ranges may be absent while width and height are always given.
 */
package com.hypixel.hytale.builtin.worldgen.cave.shape;

import com.hypixel.hytale.builtin.worldgen.cave.shape.distorted.DistortedShape;
import com.hypixel.hytale.builtin.worldgen.cave.shape.distorted.ShapeDistortion;
import com.hypixel.hytale.procedurallib.supplier.IDoubleRange;

import java.util.function.DoubleUnaryOperator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A cave node of a named shape, sized by width, height and length, whose surface the distortion
 * noises move; the interpolation eases between the end and middle sizes.
 */
public final class DistortedCaveNodeShape {
   private DistortedCaveNodeShape() {
   }

   /**
    * @param length null when the shape has no length of its own
    */
   public record DistortedCaveNodeShapeGenerator(
      @Nonnull DistortedShape.Factory factory,
      @Nonnull IDoubleRange width,
      @Nonnull IDoubleRange height,
      @Nullable IDoubleRange middleWidth,
      @Nullable IDoubleRange middleHeight,
      @Nullable IDoubleRange length,
      boolean inheritParentRadius,
      @Nonnull ShapeDistortion distortion,
      @Nonnull DoubleUnaryOperator interpolation
   ) implements CaveNodeShapeEnum.CaveNodeShapeGenerator {
      /**
       * Constant tag; neither the factory nor the distortion changes it, so every distorted node
       * reports DISTORTED whichever named shape it uses.
       */
      @Override
      public CaveNodeShapeEnum getShapeType() {
         return CaveNodeShapeEnum.DISTORTED;
      }
   }
}
