package com.hypixel.hytale.protocol.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.lang.foreign.Arena;
import java.lang.foreign.MemorySegment;

import org.junit.jupiter.api.Test;

class PacketIOTest {
   @Test
   void varIntsRoundTripAndRejectMalformedBytes() {
      MemorySegment mem = Arena.ofAuto().allocate(8);
      for (int value : new int[]{0, 1, 127, 128, 300, 16383, 16384, 4096000, Integer.MAX_VALUE}) {
         int written = VarInt.set(mem, 2, value);
         assertEquals(VarInt.size(value), written);
         long packed = VarInt.getWithLength(mem, 2);
         assertEquals(value, (int)packed);
         assertEquals(written, (int)(packed >>> 32));
      }

      // Continuation bits on all five bytes, a fifth byte above 31 bits, a value running past the end.
      assertEquals(-1L, VarInt.getWithLength(bytes(0x80, 0x80, 0x80, 0x80, 0x80, 0x01), 0));
      assertEquals(-1L, VarInt.getWithLength(bytes(0xFF, 0xFF, 0xFF, 0xFF, 0x0F), 0));
      assertEquals(-1L, VarInt.getWithLength(bytes(0x80, 0x80), 0));
      assertEquals(-1L, VarInt.getWithLength(bytes(0x01), 1));
      // Fixed-width numbers are little-endian.
      mem.set(PacketIO.PROTO_INT, 0, 0x01020304);
      assertEquals(4, mem.get(PacketIO.PROTO_BYTE, 0));
   }

   @Test
   void stringsAreUtf8WithAByteCountAndKeepTheirLimits() {
      for (String s : new String[]{"", "abc", "héllo wörld", "日本語", "a\uD83D\uDE00b"}) {
         MemorySegment mem = Arena.ofAuto().allocate(PacketIO.stringSize(s) + 1);
         assertEquals(PacketIO.stringSize(s), PacketIO.writeVarString(mem, 1, s, 16));
         assertEquals(s, PacketIO.readVarString("S", mem, 1, 16));
      }

      // "é" is one char but two bytes: the count prefix says 2.
      MemorySegment mem = Arena.ofAuto().allocate(3);
      PacketIO.writeVarString(mem, 0, "é", 1);
      assertEquals(2, mem.get(PacketIO.PROTO_BYTE, 0));

      assertThrows(ProtocolException.class, () -> PacketIO.writeVarString(Arena.ofAuto().allocate(10), 0, "abcd", 3));
      assertThrows(ProtocolException.class, () -> PacketIO.readVarString("S", bytes(4, 'a', 'b', 'c', 'd'), 0, 3));
      assertThrows(ProtocolException.class, () -> PacketIO.readVarString("S", bytes(4, 'a', 'b'), 0, 8));
      assertThrows(ProtocolException.class, () -> PacketIO.readVarString("S", bytes(2, 0xC3, 0x28), 0, 8));
      assertThrows(ProtocolException.class, () -> PacketIO.readVarString("S", bytes(0x80), 0, 8));
      assertThrows(ProtocolException.class, () -> PacketIO.requireFinite(Float.NaN, "F"));
      assertThrows(ProtocolException.class, () -> PacketIO.requireFinite(Double.NEGATIVE_INFINITY, "D"));
   }

   private static MemorySegment bytes(int... values) {
      MemorySegment mem = Arena.ofAuto().allocate(values.length);
      for (int i = 0; i < values.length; i++) {
         mem.set(PacketIO.PROTO_BYTE, i, (byte)values[i]);
      }

      return mem;
   }
}
