/*
 * Supplies the layouts and helpers the structures use for their fields. Decoders call
 * readVarString, requireFinite and readVector3f on incoming bytes. Encoders call writeVarString,
 * writeVector3f and requireFinite, and size themselves with stringSize, whose count must match
 * what writeVarString writes. Every failed check throws a ProtocolException naming the field.
 */
package com.hypixel.hytale.protocol.io;

import java.lang.foreign.MemorySegment;
import java.lang.foreign.ValueLayout;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * The wire primitives every structure shares. Multi-byte numbers are little-endian and unaligned.
 * A string is a VarInt count of UTF-8 bytes followed by those bytes; its length limit counts
 * UTF-16 chars, so a limit of n allows at most 4n bytes (the MAX_SIZE constants count 5 + 4n).
 */
public final class PacketIO {
   /**
    * Single-byte layouts need no byte order; the wider ones are unaligned because fields sit at
    * any byte offset, such as Stinger's int at offset + 1.
    */
   public static final ValueLayout.OfBoolean PROTO_BOOL = ValueLayout.JAVA_BOOLEAN;
   public static final ValueLayout.OfByte PROTO_BYTE = ValueLayout.JAVA_BYTE;
   public static final ValueLayout.OfShort PROTO_SHORT = ValueLayout.JAVA_SHORT_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN);
   public static final ValueLayout.OfInt PROTO_INT = ValueLayout.JAVA_INT_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN);
   public static final ValueLayout.OfLong PROTO_LONG = ValueLayout.JAVA_LONG_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN);
   public static final ValueLayout.OfFloat PROTO_FLOAT = ValueLayout.JAVA_FLOAT_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN);
   public static final ValueLayout.OfDouble PROTO_DOUBLE = ValueLayout.JAVA_DOUBLE_UNALIGNED.withOrder(ByteOrder.LITTLE_ENDIAN);
   /**
    * One shared zero vector, typed as the read-only Vector3fc so holders are offered no setters.
    */
   @Nonnull
   public static final Vector3fc ZERO_VECTOR3 = new Vector3f();

   private PacketIO() {
   }

   /**
    * Reads the string whose VarInt byte count starts at offset.
    */
   @Nonnull
   public static String readVarString(@Nonnull String field, @Nonnull MemorySegment mem, int offset, int maxLength) {
      // Accepts 0 to maxLength chars and reads the VarInt itself.
      return readVarString(field, mem, offset, 0, maxLength, VarInt.getWithLength(mem, offset));
   }

   /**
    * Same as the four-argument form, with the VarInt at offset already read into packed (value in
    * the low 32 bits, its byte count in the high 32 bits, -1 when malformed). The decoded string
    * must hold minLength to maxLength chars.
    */
   @Nonnull
   public static String readVarString(@Nonnull String field, @Nonnull MemorySegment mem, int offset, int minLength, int maxLength, long packed) {
      // -1 from VarInt.getWithLength marks a prefix that was truncated or too large.
      if (packed == -1L) {
         throw ProtocolException.invalidVarInt(field);
      }

      int byteCount = (int)packed;
      // No char takes more than four bytes, so a larger count is rejected before anything is read.
      if (byteCount > maxLength * 4L) {
         // For maxLength 128 any count above 512 stops here, before a byte array is allocated.
         throw ProtocolException.invalidStringLength(field, byteCount, minLength, maxLength);
      }

      // The bytes start after the prefix, whose length is the high half of packed.
      long start = offset + (packed >>> 32);
      long end = start + byteCount;
      // Done in long arithmetic, so a count near Integer.MAX_VALUE cannot wrap past the segment
      // end.
      if (end > mem.byteSize()) {
         throw ProtocolException.bufferTooSmall(field, (int)Math.min(end, Integer.MAX_VALUE), (int)mem.byteSize());
      }

      byte[] bytes = mem.asSlice(start, byteCount).toArray(PROTO_BYTE);
      String value;
      try {
         // A fresh strict decoder throws on malformed bytes instead of inserting replacement
         // chars, so bad UTF-8 is rejected rather than altered.
         value = StandardCharsets.UTF_8
            .newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString();
      } catch (CharacterCodingException e) {
         throw ProtocolException.invalidString(field);
      }

      // The char count can only be checked after decoding: 512 bytes may hold anywhere from 128 to
      // 512 chars.
      if (value.length() < minLength || value.length() > maxLength) {
         throw ProtocolException.invalidStringLength(field, value.length(), minLength, maxLength);
      }

      return value;
   }

   /**
    * Writes the VarInt byte count and the UTF-8 bytes of value at offset and returns the number of
    * bytes written, which equals stringSize(value).
    */
   public static int writeVarString(@Nonnull MemorySegment mem, int offset, @Nonnull String value, int maxLength) {
      // Checks chars, not bytes, and before anything is written, so a rejected string leaves mem
      // unchanged.
      if (value.length() > maxLength) {
         throw ProtocolException.invalidStringLength("String", value.length(), 0, maxLength);
      }

      byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
      int prefix = VarInt.set(mem, offset, bytes.length);
      MemorySegment.copy(bytes, 0, mem, PROTO_BYTE, offset + prefix, bytes.length);
      return prefix + bytes.length;
   }

   /**
    * Must equal writeVarString's result: "abc" gives 1 + 3 = 4, and 128 ASCII chars need a
    * two-byte prefix, so 2 + 128 = 130.
    */
   public static int stringSize(@Nonnull String value) {
      int bytes = utf8Length(value);
      return VarInt.size(bytes) + bytes;
   }

   /**
    * Counts as String.getBytes(UTF_8) does: an unpaired surrogate becomes the one-byte '?'.
    */
   private static int utf8Length(@Nonnull String value) {
      int bytes = 0;
      int length = value.length();

      for (int i = 0; i < length; i++) {
         char c = value.charAt(i);
         if (c < 0x80) {
            bytes++;
         } else if (c < 0x800) {
            bytes += 2;
         } else if (Character.isHighSurrogate(c) && i + 1 < length && Character.isLowSurrogate(value.charAt(i + 1))) {
            bytes += 4;
            i++;
         } else if (Character.isSurrogate(c)) {
            bytes++;
         } else {
            bytes += 3;
         }
      }

      return bytes;
   }

   public static float requireFinite(float value, @Nonnull String field) {
      if (!Float.isFinite(value)) {
         throw ProtocolException.notFinite(field, value);
      }

      return value;
   }

   public static double requireFinite(double value, @Nonnull String field) {
      if (!Double.isFinite(value)) {
         throw ProtocolException.notFinite(field, value);
      }

      return value;
   }

   @Nonnull
   public static Vector3fc requireFinite(@Nonnull Vector3fc value, @Nonnull String field) {
      // All three components are checked under the same field name.
      requireFinite(value.x(), field);
      requireFinite(value.y(), field);
      requireFinite(value.z(), field);
      return value;
   }

   /**
    * Three floats, x then y then z.
    */
   @Nonnull
   public static Vector3f readVector3f(@Nonnull MemorySegment mem, int offset) {
      // No finiteness check is made here; callers that need one pass the result to requireFinite.
      return new Vector3f(mem.get(PROTO_FLOAT, offset), mem.get(PROTO_FLOAT, offset + 4), mem.get(PROTO_FLOAT, offset + 8));
   }

   public static void writeVector3f(@Nonnull MemorySegment mem, int offset, @Nonnull Vector3fc value) {
      mem.set(PROTO_FLOAT, offset, value.x());
      mem.set(PROTO_FLOAT, offset + 4, value.y());
      mem.set(PROTO_FLOAT, offset + 8, value.z());
   }
}
