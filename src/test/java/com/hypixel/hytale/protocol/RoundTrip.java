/*
 * Generic helpers to which each protocol test passes references to its size, write and read
 * functions. check returns the value's encoding starting at 0, so callers can damage bytes at
 * known positions. encode gives a packet's bytes at offset 0 without running any checks.
 */
package com.hypixel.hytale.protocol;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;
import java.util.function.ToIntFunction;

/**
 * Shared round-trip check for protocol tests: encodes at a nonzero offset, decodes back, and tries
 * the error paths every decoder shares (a buffer one byte short, a negative offset).
 */
public final class RoundTrip {
   /**
    * A nonzero offset makes a decoder that ignores its offset argument fail. An encoding of n
    * bytes occupies bytes 3 through 3 + n - 1.
    */
   private static final int OFFSET = 3;

   private RoundTrip() {
   }

   public interface Writer<T> {
      /**
       * Returns the number of bytes written, which check compares with computeSize.
       */
      int write(T value, MemorySegment mem, int offset);
   }

   public interface Reader<T> {
      /**
       * The error probes in check pass a null cursor. In the main decode, the cursor's position is
       * checked after reading.
       */
      T read(MemorySegment mem, int offset, ReadCursor cursor);
   }

   /**
    * Returns the encoding alone, starting at 0.
    */
   public static <T> MemorySegment check(T value, ToIntFunction<T> size, Writer<T> writer, Reader<T> reader) {
      int n = size.applyAsInt(value);
      MemorySegment mem = Arena.ofAuto().allocate(OFFSET + n);
      assertEquals(n, writer.write(value, mem, OFFSET), "bytes written must equal computeSize");
      ReadCursor cursor = new ReadCursor();
      T decoded = reader.read(mem, OFFSET, cursor);
      assertEquals(value, decoded);
      assertEquals(value.hashCode(), decoded.hashCode());
      // The position is absolute: a 10-byte value written at offset 3 must leave the cursor at 13.
      assertEquals(OFFSET + n, cursor.position, "cursor ends past the value");
      // The slice is OFFSET + n - 1 bytes long, so only the value's last byte is missing.
      assertThrows(ProtocolException.class, () -> reader.read(mem.asSlice(0, OFFSET + n - 1), OFFSET, null), "truncated buffer");
      assertThrows(ProtocolException.class, () -> reader.read(mem, -1, null), "negative offset");
      // The slice runs from byte 3 to the end, which is exactly the n bytes of the value.
      return mem.asSlice(OFFSET);
   }

   public static <T extends Packet> MemorySegment check(T packet, Reader<T> reader) {
      // The Packet interface supplies computeSize and serialize, so packet tests pass only their
      // decoder.
      return check(packet, Packet::computeSize, Packet::serialize, reader);
   }

   public static MemorySegment encode(Packet packet) {
      // The buffer is sized exactly from computeSize and written at offset 0, with no decode or
      // comparison.
      MemorySegment mem = Arena.ofAuto().allocate(packet.computeSize());
      packet.serialize(mem, 0);
      return mem;
   }
}
