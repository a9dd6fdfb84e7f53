/*
 * Holds one parsed coordinate together with flags that say how it must be resolved; only the
 * horizontal resolution is done here.
 */
package com.hypixel.hytale.server.core.command.system.arguments.types;

/**
 * One axis of a typed position: an absolute value, a value relative to a base position ({@code ~5}), or a
 * height-based one that needs the world's height at the place.
 */
public class IntCoord {
   private final int value;
   private final boolean relative;
   private final boolean height;

   public IntCoord(int value, boolean relative, boolean height) {
      this.value = value;
      this.relative = relative;
      this.height = height;
   }

   public int getValue() {
      return this.value;
   }

   public boolean isRelative() {
      return this.relative;
   }

   public boolean isHeight() {
      return this.height;
   }

   /** Whether the value stands alone, without a base position or height to resolve against. */
   public boolean isNotBase() {
      // A coordinate can carry both flags at once; it counts as standing alone only when neither
      // is set.
      return !this.relative && !this.height;
   }

   /** The value on a horizontal axis, offset from the base when relative. */
   public int resolveXZ(int base) {
      // Ignores the height flag: with value 5, a relative coordinate and base 100 give 105, and an
      // absolute one gives 5.
      return this.relative ? base + this.value : this.value;
   }
}
