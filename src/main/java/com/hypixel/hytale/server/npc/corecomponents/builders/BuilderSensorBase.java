/*
 * Stores the once flag given at construction; the field is final and has no setter, so it never
 * changes after the builder is made.
 */
package com.hypixel.hytale.server.npc.corecomponents.builders;

/**
 * The builder part of a sensor: whether it stops matching once it has triggered.
 */
public abstract class BuilderSensorBase {
   private final boolean once;

   protected BuilderSensorBase(boolean once) {
      this.once = once;
   }

   public boolean getOnce() {
      return this.once;
   }
}
