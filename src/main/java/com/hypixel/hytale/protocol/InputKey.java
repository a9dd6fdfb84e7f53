/*
 * Enumerates keyboard keys, each with a fixed integer code, and converts between a key and its
 * code, rejecting codes that match no key.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.ProtocolException;

/**
 * A keyboard key, as a physical scancode or as a layout keycode. Two bytes (short) on the wire.
 */
public enum InputKey {
   A(0),
   B(1),
   C(2),
   D(3),
   E(4),
   F(5),
   G(6),
   H(7),
   I(8),
   J(9),
   K(10),
   L(11),
   M(12),
   N(13),
   O(14),
   P(15),
   Q(16),
   R(17),
   S(18),
   T(19),
   U(20),
   V(21),
   W(22),
   X(23),
   Y(24),
   Z(25),
   Digit0(26),
   Digit1(27),
   Digit2(28),
   Digit3(29),
   Digit4(30),
   Digit5(31),
   Digit6(32),
   Digit7(33),
   Digit8(34),
   Digit9(35),
   F1(36),
   F2(37),
   F3(38),
   F4(39),
   F5(40),
   F6(41),
   F7(42),
   F8(43),
   F9(44),
   F10(45),
   F11(46),
   F12(47),
   Space(48),
   Enter(49),
   Escape(50),
   Tab(51),
   Backspace(52),
   Insert(53),
   Delete(54),
   Home(55),
   End(56),
   PageUp(57),
   PageDown(58),
   Up(59),
   Down(60),
   Left(61),
   Right(62),
   LeftShift(63),
   RightShift(64),
   LeftCtrl(65),
   RightCtrl(66),
   LeftAlt(67),
   RightAlt(68),
   CapsLock(69),
   Minus(70),
   Equals(71),
   LeftBracket(72),
   RightBracket(73),
   Backslash(74),
   Semicolon(75),
   Apostrophe(76),
   Grave(77),
   Comma(78),
   Period(79),
   Slash(80),
   Numpad0(81),
   Numpad1(82),
   Numpad2(83),
   Numpad3(84),
   Numpad4(85),
   Numpad5(86),
   Numpad6(87),
   Numpad7(88),
   Numpad8(89),
   Numpad9(90),
   NumpadAdd(91),
   NumpadSubtract(92),
   NumpadMultiply(93),
   NumpadDivide(94),
   NumpadDecimal(95),
   NumpadEnter(96);

   /**
    * Holds all keys in declaration order. fromValue relies on each key's code equaling its index
    * here, so a new key must be appended with the next code, 97, rather than inserted in the
    * middle.
    */
   public static final InputKey[] VALUES = values();
   private final int value;

   private InputKey(int value) {
      this.value = value;
   }

   public int getValue() {
      return this.value;
   }

   /**
    * Looks the code up by array index: 0 gives A and 96 gives NumpadEnter. Any code below 0 or
    * above 96 throws a ProtocolException instead of falling back to a default key, so an unknown
    * key number fails to decode.
    */
   public static InputKey fromValue(int value) {
      if (value >= 0 && value < VALUES.length) {
         return VALUES[value];
      } else {
         throw ProtocolException.invalidEnumValue("InputKey", value);
      }
   }
}
