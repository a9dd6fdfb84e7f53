/*
 * Names each cave node shape; each shape's settings record reports its own constant through
 * getShapeType.
 */
package com.hypixel.hytale.builtin.worldgen.cave.shape;

/**
 * The kinds of cave node shape.
 */
public enum CaveNodeShapeEnum {
   PIPE,
   CYLINDER,
   PREFAB,
   EMPTY_LINE,
   ELLIPSOID,
   DISTORTED;

   /**
    * The built shape settings of one cave node, from which each placed node draws its size.
    */
   public interface CaveNodeShapeGenerator {
      CaveNodeShapeEnum getShapeType();
   }
}
