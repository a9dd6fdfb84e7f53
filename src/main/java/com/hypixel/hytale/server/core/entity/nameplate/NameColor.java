/*
 * A fixed set of name colors, each holding one packed RGB int that toColor splits into a protocol
 * Color.
 */
package com.hypixel.hytale.server.core.entity.nameplate;

import com.hypixel.hytale.protocol.Color;

import javax.annotation.Nonnull;

public enum NameColor {
  Red(16080991),
  Ember(16094524),
  LegendaryGold(15909198),
  Sunlit(15720806),
  KweebecGreen(8311914),
  Teal(4970967),
  Sky(5684716),
  Orchid(15102944),
  Rose(15891118),
  Violet(12093164),
  Azure(7121151);

  private final int rgb;

  private NameColor(int rgb) {
    this.rgb = rgb;
  }

  @Nonnull
  public Color toColor() {
    // Byte casts keep the low eight bits after shifts of 16, 8 and 0, giving red, green and blue.
    return new Color((byte)(this.rgb >> 16), (byte)(this.rgb >> 8), (byte)this.rgb);
  }
}
