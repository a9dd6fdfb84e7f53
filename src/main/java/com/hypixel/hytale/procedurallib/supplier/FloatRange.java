/*
 * Float counterparts of DoubleRange's constant and linear ranges, without a threshold table; the
 * class cannot be instantiated.
 */
package com.hypixel.hytale.procedurallib.supplier;

/**
 * The float ranges: a constant and an even span from min to max.
 */
public final class FloatRange {
   private FloatRange() {
   }

   public record Constant(float value) implements IFloatRange {
      @Override
      public float getValue(float factor) {
         return this.value;
      }
   }

   /**
    * Maps factor 0..1 linearly onto min..max.
    */
   public record Normal(float min, float max) implements IFloatRange {
      @Override
      public float getValue(float factor) {
         // Min -1, max 1 and factor 0.5 give 0; the factor is not clamped.
         return this.min + (this.max - this.min) * factor;
      }
   }
}
