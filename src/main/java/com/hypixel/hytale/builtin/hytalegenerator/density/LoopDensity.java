/*
 * Makes a child density repeat along one axis with the given period. The chosen coordinate is
 * wrapped into the range from offset to offset plus period, and the child is evaluated there with
 * the other coordinates unchanged. Within blendDistance of either end of that range, the public
 * evaluate also samples the matching point just across the seam and mixes the two samples. Both
 * samples go through the private evaluate, which reuses one scratch context and one scratch
 * position.
 */
package com.hypixel.hytale.builtin.hytalegenerator.density;

import com.hypixel.hytale.builtin.hytalegenerator.math.Calculator;
import com.hypixel.hytale.math.Axis;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

public class LoopDensity extends Density {
   @Nonnull
   private final Axis axis;
   private final double period;
   private final double min;
   private final double max;
   private final double blendDistance;
   @Nonnull
   private final Density density;
   @Nonnull
   private final Density.Context rContext;
   @Nonnull
   private final Vector3d rPosition;

   public LoopDensity(@Nonnull Density density, @Nonnull Axis axis, double period, double offset, double blendDistance) {
      this.density = density;
      this.axis = axis;
      assert period > 0.0;

      assert blendDistance >= 0.0;

      this.period = period;
      this.min = offset;
      this.max = offset + period;
      // Capped at half a period so the blend zones at the two ends never overlap; a period of 10
      // with blendDistance 8 gives 5.
      this.blendDistance = Math.min(blendDistance, period / 2.0);
      this.rContext = new Density.Context();
      this.rPosition = new Vector3d();
   }

   @Override
   public double evaluate(@Nonnull Density.Context context) {
      double coordinate = switch (this.axis) {
         case X -> context.position.x;
         case Y -> context.position.y;
         case Z -> context.position.z;
      };
      coordinate = this.toWrappedCoordinate(coordinate);
      double distanceToMin = Math.abs(coordinate - this.min);
      double distanceToMax = Math.abs(this.max - coordinate);
      double distance = Math.min(distanceToMin, distanceToMax);
      // Outside the blend zone the wrapped coordinate is sampled alone. With blendDistance 0 every
      // call returns here, so the weight below never divides by zero.
      if (distance >= this.blendDistance) {
         return this.evaluate(context, coordinate);
      }

      // Near the loop seam, blend with the sample mirrored across the seam
      double weight = (this.blendDistance + distance) / (2.0 * this.blendDistance);
      // The mirror lies the same distance past the opposite end, so a point 1 above min pairs with
      // the point 1 above max.
      double mirrorCoordinate = distanceToMin < distanceToMax ? this.max + distanceToMin : this.min - distanceToMax;
      double mainDensity = this.evaluate(context, coordinate);
      double mirrorDensity = this.evaluate(context, mirrorCoordinate);
      // The weight runs from 0.5 at the seam to 1 at the zone edge; blendDistance 2 and distance 1
      // give 0.75, so three quarters main and one quarter mirror.
      return mainDensity * weight + mirrorDensity * (1.0 - weight);
   }

   private double evaluate(@Nonnull Density.Context context, double coordinate) {
      this.rPosition.set(context.position);
      switch (this.axis) {
         case X -> this.rPosition.x = coordinate;
         case Y -> this.rPosition.y = coordinate;
         case Z -> this.rPosition.z = coordinate;
      }

      this.rContext.assign(context);
      // Set after assign so the child sees the substituted coordinate rather than the caller's
      // position.
      this.rContext.position = this.rPosition;
      double value = this.density.evaluate(this.rContext);
      this.rContext.clearReferences();
      return value;
   }

   private double toWrappedCoordinate(double coordinate) {
      // Shifts by min so the wrapping is done relative to the offset rather than to zero, then
      // shifts back.
      coordinate -= this.min;
      coordinate = Calculator.wrap(coordinate, this.period);
      coordinate += this.min;
      return coordinate;
   }
}
