/*
 * Wire enum for the scaling byte; fromValue indexes VALUES by declaration order, so each value
 * must equal its position, and any other byte throws ProtocolException.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.ProtocolException;

public enum AbilityDescriptionScaling {
  Replace(0),
  Multiply(1);

  public static final AbilityDescriptionScaling[] VALUES = values();

  private final int value;

  AbilityDescriptionScaling(int value) {
    this.value = value;
  }

  public int getValue() {
    return value;
  }

  public static AbilityDescriptionScaling fromValue(int value) {
    if (value >= 0 && value < VALUES.length) return VALUES[value];
    throw ProtocolException.invalidEnumValue("AbilityDescriptionScaling", value);
  }
}
