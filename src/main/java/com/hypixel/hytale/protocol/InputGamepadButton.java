/*
 * Gamepad buttons that InputActionConfig encodes as a single byte at offset 6 when mask bit 4 is
 * set.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.ProtocolException;

public enum InputGamepadButton {
   South(0),
   East(1),
   West(2),
   North(3),
   Back(4),
   Guide(5),
   Start(6),
   LeftStick(7),
   RightStick(8),
   LeftShoulder(9),
   RightShoulder(10),
   DpadUp(11),
   DpadDown(12),
   DpadLeft(13),
   DpadRight(14),
   Misc1(15),
   RightPaddle1(16),
   LeftPaddle1(17),
   RightPaddle2(18),
   LeftPaddle2(19),
   Touchpad(20);

   public static final InputGamepadButton[] VALUES = values();
   private final int value;

   private InputGamepadButton(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   /**
    * A direct lookup that works because the values run 0 to 20 in declaration order, matching the
    * ordinals; any other value, including a negative signed byte, throws invalidEnumValue.
    */
   public static InputGamepadButton fromValue(int value) {
      if (value >= 0 && value < VALUES.length) {
         return VALUES[value];
      } else {
         throw ProtocolException.invalidEnumValue("InputGamepadButton", value);
      }
   }
}
