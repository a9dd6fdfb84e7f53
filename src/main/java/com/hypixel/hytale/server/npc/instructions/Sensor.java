/*
 * Lets instruction code test a condition on each tick and set, clear and read its once-only state.
 * matches takes dt as a double but processDelay takes it as a float, so one tick's time must be
 * narrowed for the delay.
 */
package com.hypixel.hytale.server.npc.instructions;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * The condition of an instruction: it matches or not on each tick, and may be limited to trigger once.
 */
public interface Sensor {
   boolean matches(@Nonnull Ref<EntityStore> ref, @Nonnull ExecutionSupport executionSupport, double dt, @Nonnull Store<EntityStore> store);

   void clearOnce();

   void setOnce();

   boolean isTriggered();

   /**
    * Counts a sensor's own delay down by dt; true once the sensor may be checked.
    */
   boolean processDelay(float dt);
}
