/*
 * Holds a tempo and converts it to and from a fixed 12-byte block with no variable part: bpm as a
 * float at 0, beatsPerBar as an int at 4 and beatValue as an int at 8. Stinger embeds this block
 * at its own offset 17. toObject and serialize both refuse a bpm that is NaN or infinite, so a
 * decoded value can always be written back.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The tempo that bar and beat positions are measured in: beats per minute, beats per bar and the
 * note value that counts as one beat.
 */
public class TempoSettings {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 12;
   public static final int VARIABLE_FIELD_COUNT = 0;
   public static final int VARIABLE_BLOCK_START = 12;
   /**
    * With no variable block the size never changes: 4 + 4 + 4 bytes.
    */
   public static final int MAX_SIZE = 12;
   public float bpm;
   public int beatsPerBar;
   public int beatValue;

   public TempoSettings() {
   }

   public TempoSettings(float bpm, int beatsPerBar, int beatValue) {
      this.bpm = bpm;
      this.beatsPerBar = beatsPerBar;
      this.beatValue = beatValue;
   }

   /**
    * The three fields are primitives, so this constructor and clone both give fully independent
    * objects.
    */
   public TempoSettings(@Nonnull TempoSettings other) {
      this.bpm = other.bpm;
      this.beatsPerBar = other.beatsPerBar;
      this.beatValue = other.beatValue;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("TempoSettings", offset, (int)mem.byteSize());
      } else {
         // As a long, so an offset near Integer.MAX_VALUE cannot wrap round and pass the check.
         long needed = offset + 12L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("TempoSettings", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static TempoSettings toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static TempoSettings toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static TempoSettings toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 12;
      int off = varBase;
      TempoSettings result = new TempoSettings();
      result.bpm = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 0), "Bpm");
      // Only bpm is checked; beatsPerBar and beatValue are stored as read, whatever their value.
      result.beatsPerBar = mem.get(PacketIO.PROTO_INT, offset + 4);
      result.beatValue = mem.get(PacketIO.PROTO_INT, offset + 8);
      if (cursor != null) {
         // Always offset + 12, since nothing variable follows.
         cursor.position = off;
      }

      return result;
   }

   public int serialize(@Nonnull MemorySegment mem, int offset) {
      // Checked before anything is written, so a non-finite bpm leaves mem untouched.
      PacketIO.requireFinite(this.bpm, "Bpm");
      mem.set(PacketIO.PROTO_FLOAT, offset + 0, this.bpm);
      mem.set(PacketIO.PROTO_INT, offset + 4, this.beatsPerBar);
      mem.set(PacketIO.PROTO_INT, offset + 8, this.beatValue);
      int varOffset = offset + 12;
      return varOffset - offset;
   }

   public int computeSize() {
      int size = 12;

      return size;
   }

   @Override
   public TempoSettings clone() {
      TempoSettings copy = new TempoSettings();
      copy.bpm = this.bpm;
      copy.beatsPerBar = this.beatsPerBar;
      copy.beatValue = this.beatValue;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof TempoSettings other)) {
         return false;
      } else {
         return this.bpm == other.bpm
            && this.beatsPerBar == other.beatsPerBar
            && this.beatValue == other.beatValue;
      }
   }

   @Override
   public int hashCode() {
      // Hashes the same three fields that equals compares.
      return Objects.hash(this.bpm, this.beatsPerBar, this.beatValue);
   }
}
