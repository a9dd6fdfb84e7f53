/*
 * Choices for where an action takes its position from, either itself or the triggering sensor.
 * Each constant's description is returned by get().
 */
package com.hypixel.hytale.server.npc.corecomponents;

import java.util.function.Supplier;

public enum PositionSource implements Supplier<String> {
  Self("the acting entity's own position"),
  Sensor("the position provided by the triggering sensor");

  private final String description;

  private PositionSource(String description) {
    this.description = description;
  }

  @Override
  public String get() {
    return this.description;
  }
}
