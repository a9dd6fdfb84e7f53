/*
 * Tuning values for the idle boat float physics in BoatSystems, covering hull draft, probe depths,
 * step-up range, buoyancy spring strength and roll decay.
 */
package com.hypixel.hytale.builtin.mounts.vehicle;

public final class BoatConstants {

   /**
    * Depth, in blocks, that the hull bottom settles below the fluid surface.
    */
   public static final double DRAFT        = 0.26;
   public static final double SURFACE_PROBE_DEPTH = 0.1;
   public static final double MAX_STEP_UP_HEIGHT  = 1.0;
   public static final double BUOYANCY_STIFFNESS  = 200.0;
   public static final double BUOYANCY_DAMPING    = 10.0;
   public static final double MAX_VERTICAL_FLUID_SPEED = 4.0;

   public static final double ROLL_SMOOTHING_RATE = 12.0;

   private BoatConstants() {
   }
}
