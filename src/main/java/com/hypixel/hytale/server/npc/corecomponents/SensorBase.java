/*
 * Base for sensors that adds an optional one-shot gate. The once flag is fixed by the builder,
 * while triggered is toggled through setOnce and clearOnce. processDelay always reports true.
 */
package com.hypixel.hytale.server.npc.corecomponents;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.npc.corecomponents.builders.BuilderSensorBase;
import com.hypixel.hytale.server.npc.instructions.ExecutionSupport;
import com.hypixel.hytale.server.npc.instructions.Sensor;

import javax.annotation.Nonnull;

public abstract class SensorBase extends AnnotatedComponentBase implements Sensor {
  protected final boolean once;
  /**
   * Per-instance state that starts false and changes only through setOnce and clearOnce.
   */
  protected boolean triggered;

  public SensorBase(@Nonnull BuilderSensorBase builderSensorBase) {
    this.once = builderSensorBase.getOnce();
  }

  @Override
  public boolean matches(
      @Nonnull Ref<EntityStore> ref, @Nonnull ExecutionSupport executionSupport, double dt, @Nonnull Store<EntityStore> store) {
    // Returns true unless once is set and the sensor is already triggered. For example, once=true
    // with triggered=true gives false, and once=false always gives true.
    return !this.once || !this.triggered;
  }

  @Override
  public void clearOnce() {
    this.triggered = false;
  }

  @Override
  public void setOnce() {
    this.triggered = true;
  }

  @Override
  public boolean isTriggered() {
    return this.triggered;
  }

  @Override
  public boolean processDelay(float dt) {
    return true;
  }
}
