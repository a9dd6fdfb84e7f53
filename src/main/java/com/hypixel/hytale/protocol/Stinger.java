/*
 * Holds one stinger and converts it to and from a 30-byte fixed block followed by its id string.
 * The fixed block holds a null-bit byte (bit 0 set when tempo is present), soundEventIndex at 1,
 * position at 5, a 12-byte tempo slot at 17 and interruptMusic at 29. The id's VarInt length and
 * UTF-8 bytes start at 30. serialize and computeSize agree on the byte count, and toObject reads
 * the same layout back.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A short musical cue: the sound event it plays, where it lands in the music, the tempo that
 * position is measured in when set, and whether it interrupts the music. The id follows the fixed block.
 */
public class Stinger {
   public static final int NULLABLE_BIT_FIELD_SIZE = 1;
   public static final int FIXED_BLOCK_SIZE = 30;
   public static final int VARIABLE_FIELD_COUNT = 1;
   public static final int VARIABLE_BLOCK_START = 30;
   /**
    * 30 fixed bytes plus the largest id, a 5-byte VarInt and 4 bytes for each of at most 128
    * chars: 30 + 5 + 512 = 547.
    */
   public static final int MAX_SIZE = 547;
   @Nonnull
   public String id = "";
   public int soundEventIndex;
   @Nonnull
   public BarBeatPosition position = new BarBeatPosition();
   @Nullable
   public TempoSettings tempo;
   public boolean interruptMusic;

   public Stinger() {
   }

   public Stinger(@Nonnull String id, int soundEventIndex, @Nonnull BarBeatPosition position, @Nullable TempoSettings tempo, boolean interruptMusic) {
      this.id = id;
      this.soundEventIndex = soundEventIndex;
      this.position = position;
      this.tempo = tempo;
      this.interruptMusic = interruptMusic;
   }

   /**
    * Copies references, so position and tempo stay shared with other; clone gives the copy its own
    * objects.
    */
   public Stinger(@Nonnull Stinger other) {
      this.id = other.id;
      this.soundEventIndex = other.soundEventIndex;
      this.position = other.position;
      this.tempo = other.tempo;
      this.interruptMusic = other.interruptMusic;
   }

   /**
    * Only the fixed block is checked here; readVarString checks the id's bytes when it reads them.
    */
   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("Stinger", offset, (int)mem.byteSize());
      } else {
         // Computed as a long so that an offset near Integer.MAX_VALUE cannot wrap to a small sum
         // and pass.
         long needed = offset + 30L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("Stinger", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   public static boolean hasTempo(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 1) != 0;
   }

   @Nonnull
   public static Stinger toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static Stinger toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static Stinger toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 30;
      int off = varBase;
      String idValue;
      // The id is read before the fixed fields, so a malformed or oversized id throws before any
      // result object exists.
      long idPacked = VarInt.getWithLength(mem, off);
      idValue = PacketIO.readVarString("Id", mem, off, 0, 128, idPacked);
      // Steps past the prefix (high 32 bits) and the string bytes (low 32 bits): a 10-byte id ends
      // at offset + 30 + 1 + 10 = offset + 41.
      off += (int)idPacked + (int)(idPacked >>> 32);

      Stinger result = new Stinger();
      result.soundEventIndex = mem.get(PacketIO.PROTO_INT, offset + 1);
      result.position = BarBeatPosition.toObject(mem, offset + 5);
      // The tempo slot is read only when the null bit says it was written; otherwise its 12 bytes
      // are ignored.
      result.tempo = hasTempo(mem, offset) ? TempoSettings.toObject(mem, offset + 17) : null;
      result.interruptMusic = mem.get(PacketIO.PROTO_BOOL, offset + 29);
      result.id = idValue;
      // Lets a caller walking a larger structure know where the next value starts.
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   public int serialize(@Nonnull MemorySegment mem, int offset) {
      byte nullBits0 = 0;
      if (this.tempo != null) {
         nullBits0 |= 1;
      }

      mem.set(PacketIO.PROTO_BYTE, offset + 0, nullBits0);
      mem.set(PacketIO.PROTO_INT, offset + 1, this.soundEventIndex);
      this.position.serialize(mem, offset + 5);
      if (this.tempo != null) {
         this.tempo.serialize(mem, offset + 17);
      } else {
         // Zeroes the unused slot so the fixed block always spans 30 bytes with known contents,
         // while the cleared bit marks tempo absent.
         mem.asSlice(offset + 17, 12L).fill((byte)0);
      }

      mem.set(PacketIO.PROTO_BOOL, offset + 29, this.interruptMusic);
      int varOffset = offset + 30;
      // writeVarString throws for an id over 128 chars, after the fixed block has already been
      // written.
      varOffset += PacketIO.writeVarString(mem, varOffset, this.id, 128);

      // Equals computeSize(): 30 plus the id's VarInt and UTF-8 bytes.
      return varOffset - offset;
   }

   public int computeSize() {
      int size = 30;
      size += PacketIO.stringSize(this.id);

      return size;
   }

   @Override
   public Stinger clone() {
      Stinger copy = new Stinger();
      copy.id = this.id;
      copy.soundEventIndex = this.soundEventIndex;
      copy.position = this.position.clone();
      copy.tempo = this.tempo != null ? this.tempo.clone() : null;
      copy.interruptMusic = this.interruptMusic;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof Stinger other)) {
         return false;
      } else {
         return Objects.equals(this.id, other.id)
            && this.soundEventIndex == other.soundEventIndex
            && Objects.equals(this.position, other.position)
            && Objects.equals(this.tempo, other.tempo)
            && this.interruptMusic == other.interruptMusic;
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.id, this.soundEventIndex, this.position, this.tempo, this.interruptMusic);
   }
}
