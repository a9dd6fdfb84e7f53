/*
 * Choices for where an action takes its facing from. Each constant carries a readable description,
 * returned by get(). UseSensor falls back to Absolute when no orientation is sensed.
 */
package com.hypixel.hytale.server.npc.corecomponents;

import java.util.function.Supplier;

public enum OrientationSource implements Supplier<String> {
  Absolute("face the action's configured rotation (world frame)"),
  UseOwner("copy the acting entity's facing"),
  UseTarget("copy the marked target entity's facing"),
  UseSensor("use the sensed position's orientation, falling back to Absolute when none");

  private final String description;

  private OrientationSource(String description) {
    this.description = description;
  }

  @Override
  public String get() {
    return this.description;
  }
}
