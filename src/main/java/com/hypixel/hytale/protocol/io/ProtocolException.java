/*
 * Builds the one unchecked exception that every decode and encode check throws, with a message
 * naming the structure or field and the values involved. Each static factory returns the exception
 * instead of throwing it, so call sites write throw ProtocolException.x(...) and the compiler sees
 * that the branch ends there.
 */
package com.hypixel.hytale.protocol.io;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Thrown when bytes cannot be decoded into, or a value cannot be encoded as, a protocol structure.
 * Each factory names the structure or field at fault.
 */
public class ProtocolException extends RuntimeException {
   public ProtocolException(@Nonnull String message) {
      super(message);
   }

   @Nonnull
   public static ProtocolException bufferTooSmall(@Nonnull String name, int needed, int available) {
      return new ProtocolException(name + ": needs " + needed + " bytes but the buffer holds " + available);
   }

   @Nonnull
   public static ProtocolException invalidOffset(@Nonnull String name, int offset, int bufferSize) {
      // Used when the offset itself is negative, before any size arithmetic.
      return new ProtocolException(name + ": offset " + offset + " is outside the buffer of " + bufferSize + " bytes");
   }

   @Nonnull
   public static ProtocolException invalidVarInt(@Nonnull String field) {
      return new ProtocolException(field + ": malformed or truncated VarInt");
   }

   @Nonnull
   public static ProtocolException arrayTooLong(@Nonnull String field, int length, int max) {
      return new ProtocolException(field + ": array length " + length + " exceeds " + max);
   }

   @Nonnull
   public static ProtocolException dictionaryTooLarge(@Nonnull String field, int size, int max) {
      return new ProtocolException(field + ": dictionary size " + size + " exceeds " + max);
   }

   @Nonnull
   public static ProtocolException duplicateKey(@Nonnull String field, @Nullable Object key) {
      return new ProtocolException(field + ": duplicate key " + key);
   }

   @Nonnull
   public static ProtocolException invalidEnumValue(@Nonnull String enumName, int value) {
      // Raised by fromValue when the value is negative or at least the number of constants, such
      // as 3 for UpdateType.
      return new ProtocolException(enumName + ": no constant has the value " + value);
   }

   @Nonnull
   public static ProtocolException nonCanonicalLayout(@Nonnull String field, int slot, int expected) {
      return new ProtocolException(field + ": offset slot holds " + slot + " where " + expected + " was expected");
   }

   @Nonnull
   public static ProtocolException unknownPolymorphicType(@Nonnull String typeName, int typeId) {
      // Also reached with typeId -1 when Selector's id VarInt is malformed.
      return new ProtocolException(typeName + ": unknown type id " + typeId);
   }

   @Nonnull
   public static ProtocolException valueOutOfRange(@Nonnull String field, double value, double min, double max) {
      return new ProtocolException(field + ": " + value + " is outside " + min + ".." + max);
   }

   @Nonnull
   public static ProtocolException notFinite(@Nonnull String field, double value) {
      // Takes a double so both requireFinite overloads share it; widening keeps a float's NaN or
      // Infinity, so the message shows it unchanged.
      return new ProtocolException(field + ": " + value + " is not a finite number");
   }

   @Nonnull
   public static ProtocolException invalidStringLength(@Nonnull String field, int length, int min, int max) {
      // readVarString passes the UTF-8 byte count on its first check and the char count on its
      // second, so length may be either.
      return new ProtocolException(field + ": string length " + length + " is outside " + min + ".." + max);
   }

   @Nonnull
   public static ProtocolException invalidString(@Nonnull String field) {
      return new ProtocolException(field + ": string is not valid UTF-8");
   }

   @Nonnull
   public static ProtocolException nestingTooDeep(@Nonnull String typeName, int maxDepth) {
      // ReadCursor passes its limit of 64 as maxDepth.
      return new ProtocolException(typeName + ": nested deeper than " + maxDepth + " levels");
   }

   @Nonnull
   public static ProtocolException unknownPacketId(int packetId) {
      // Raised when ToServerPackets has no decoder for the id.
      return new ProtocolException("No client-to-server packet has the id " + packetId);
   }
}
