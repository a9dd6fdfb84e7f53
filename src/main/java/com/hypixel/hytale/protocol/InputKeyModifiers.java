/*
 * Builds modifier bitmasks for key bindings: none() returns an empty mask and with() ORs one more
 * flag into an existing mask.
 */
package com.hypixel.hytale.protocol;

/**
 * The modifier keys a keyboard binding requires, as bit flags in one byte: Ctrl 1, Alt 2, Shift 4.
 */
public final class InputKeyModifiers {
   private InputKeyModifiers() {
   }

   public static byte none() {
      return 0;
   }

   public static byte with(byte modifiers, byte flag) {
      return (byte)(modifiers | flag);
   }
}
