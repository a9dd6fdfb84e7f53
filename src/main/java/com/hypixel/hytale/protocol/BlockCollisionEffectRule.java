/*
 * Stores one rule that pairs a block contact kind with optional particle and sound choices, and
 * converts it to and from a MemorySegment. The wire form is an 8-byte fixed block followed by an
 * optional variable-length particle system id string. Byte 0 is a presence bitmask (1 particle
 * event, 2 sound event, 4 particle system id), byte 1 holds the contact, bytes 2 and 3 hold the
 * two optional enum values, and bytes 4 to 7 hold the sound event index. The static getters read
 * single fields straight from a buffer without building an object, while toObject decodes the
 * whole rule. serialize writes the same layout, and computeSize predicts its length so a buffer
 * can be sized before writing.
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
 * Criteria mapped to block sound/particle effects. Lets particles/sounds be selected based on how an entity touches the block.
 */
public class BlockCollisionEffectRule {
   public static final int NULLABLE_BIT_FIELD_SIZE = 1;
   /**
    * Bytes 0 to 7 hold every fixed field, and the particle system id, when present, starts right
    * after them at VARIABLE_BLOCK_START.
    */
   public static final int FIXED_BLOCK_SIZE = 8;
   public static final int VARIABLE_FIELD_COUNT = 1;
   public static final int VARIABLE_BLOCK_START = 8;
   public static final int MAX_SIZE = 16384013;
   /**
    * Has no presence bit, so it is always written and read; serialize calls getValue on it
    * unconditionally, so it must not be null at that point.
    */
   @Nonnull
   public BlockCollisionContact contact = BlockCollisionContact.Fluid;
   /**
    * Null is encoded by clearing bit 1 of byte 0, and the value byte is then zeroed.
    */
   @Nullable
   public BlockParticleEvent particleEvent;
   @Nullable
   public String particleSystemId;
   @Nullable
   public BlockSoundEvent soundEvent;
   /**
    * Always occupies bytes 4 to 7, whether or not soundEvent is set.
    */
   public int soundEventIndex;

   public BlockCollisionEffectRule() {
   }

   public BlockCollisionEffectRule(@Nonnull BlockCollisionContact contact, @Nullable BlockParticleEvent particleEvent, @Nullable String particleSystemId, @Nullable BlockSoundEvent soundEvent, int soundEventIndex) {
      this.contact = contact;
      this.particleEvent = particleEvent;
      this.particleSystemId = particleSystemId;
      this.soundEvent = soundEvent;
      this.soundEventIndex = soundEventIndex;
   }

   public BlockCollisionEffectRule(@Nonnull BlockCollisionEffectRule other) {
      this.contact = other.contact;
      this.particleEvent = other.particleEvent;
      this.particleSystemId = other.particleSystemId;
      this.soundEvent = other.soundEvent;
      this.soundEventIndex = other.soundEventIndex;
   }

   /**
    * Checks only that the 8-byte fixed block fits at offset; the optional string after it is not
    * covered here. The sum is formed as a long so an offset near Integer.MAX_VALUE cannot wrap,
    * and the reported size is clamped to int range.
    */
   public static void requireBounds(MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("BlockCollisionEffectRule", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 8L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall(
               "BlockCollisionEffectRule", (int)Math.min(needed, 2147483647L), (int)mem.byteSize()
            );
         }
      }
   }

   public static BlockCollisionContact getContact(MemorySegment mem) {
      return getContact(mem, 0);
   }

   public static BlockCollisionContact getContact(MemorySegment mem, int offset) {
      return BlockCollisionContact.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 1));
   }

   @Nullable
   public static BlockParticleEvent getParticleEvent(MemorySegment mem) {
      return getParticleEvent(mem, 0);
   }

   @Nullable
   public static BlockParticleEvent getParticleEvent(MemorySegment mem, int offset) {
      // Byte 2 means something only when bit 1 of byte 0 is set; otherwise it holds the zero
      // filler written by serialize.
      return !hasParticleEvent(mem, offset) ? null : BlockParticleEvent.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 2));
   }

   @Nullable
   public static String getParticleSystemId(MemorySegment mem) {
      return getParticleSystemId(mem, 0);
   }

   @Nullable
   public static String getParticleSystemId(MemorySegment mem, int offset) {
      // Reads at offset + 8 directly because the id is the only variable field, so nothing comes
      // before it in the variable block.
      return !hasParticleSystemId(mem, offset)
         ? null
         : PacketIO.readVarString("ParticleSystemId", mem, offset + 8, 4096000);
   }

   @Nullable
   public static BlockSoundEvent getSoundEvent(MemorySegment mem) {
      return getSoundEvent(mem, 0);
   }

   @Nullable
   public static BlockSoundEvent getSoundEvent(MemorySegment mem, int offset) {
      return !hasSoundEvent(mem, offset) ? null : BlockSoundEvent.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 3));
   }

   public static int getSoundEventIndex(MemorySegment mem) {
      return getSoundEventIndex(mem, 0);
   }

   public static int getSoundEventIndex(MemorySegment mem, int offset) {
      return mem.get(PacketIO.PROTO_INT, offset + 4);
   }

   public static boolean hasParticleEvent(MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 1) != 0;
   }

   public static boolean hasSoundEvent(MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 2) != 0;
   }

   public static boolean hasParticleSystemId(MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 4) != 0;
   }

   public static BlockCollisionEffectRule toObject(MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   public static BlockCollisionEffectRule toObject(MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   /**
    * Decodes the variable-length id first so that its length is known, then reads the fixed
    * fields. Last, it moves the cursor past all consumed bytes so a caller reading a sequence can
    * continue from there.
    */
   public static BlockCollisionEffectRule toObject(MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 8;
      int varPos = 0;
      String particleSystemId = null;
      if (hasParticleSystemId(mem, offset)) {
         int off = varBase + varPos;
         // The packed long carries the decoded length in its low 32 bits and the width of the
         // length prefix in its high 32 bits.
         long sp = VarInt.getWithLength(mem, off);
         particleSystemId = PacketIO.readVarString("ParticleSystemId", mem, off, 0, 4096000, sp);
         // Advances past both prefix and content: a 1-byte prefix announcing 5 bytes gives varPos
         // 6, so the cursor ends at offset + 14.
         varPos += (int)sp + (int)(sp >>> 32);
      }

      BlockCollisionEffectRule result = new BlockCollisionEffectRule(
         BlockCollisionContact.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 1)),
         hasParticleEvent(mem, offset) ? BlockParticleEvent.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 2)) : null,
         particleSystemId,
         hasSoundEvent(mem, offset) ? BlockSoundEvent.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 3)) : null,
         mem.get(PacketIO.PROTO_INT, offset + 4)
      );
      if (cursor != null) {
         // With no id, varPos stays 0 and the cursor lands at offset + 8.
         cursor.position = varBase + varPos;
      }

      return result;
   }

   /**
    * Writes the layout at offset and returns the number of bytes written, which is 8 plus the
    * encoded id length; the segment needs at least computeSize() bytes from offset.
    */
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      // These presence bits must match what toObject and the has methods test: 1 for particle
      // event, 2 for sound event, 4 for particle system id.
      byte nullBits = 0;
      if (this.particleEvent != null) {
         nullBits |= 1;
      }

      if (this.soundEvent != null) {
         nullBits |= 2;
      }

      if (this.particleSystemId != null) {
         nullBits |= 4;
      }

      mem.set(PacketIO.PROTO_BYTE, offset + 0, nullBits);
      mem.set(PacketIO.PROTO_BYTE, offset + 1, (byte)this.contact.getValue());
      if (this.particleEvent != null) {
         mem.set(PacketIO.PROTO_BYTE, offset + 2, (byte)this.particleEvent.getValue());
      } else {
         // Absent enum slots are zero-filled so the fixed block never carries leftover buffer
         // bytes; readers skip those slots by checking the null bits.
         mem.asSlice(offset + 2, 1L).fill((byte)0);
      }

      if (this.soundEvent != null) {
         mem.set(PacketIO.PROTO_BYTE, offset + 3, (byte)this.soundEvent.getValue());
      } else {
         mem.asSlice(offset + 3, 1L).fill((byte)0);
      }

      mem.set(PacketIO.PROTO_INT, offset + 4, this.soundEventIndex);
      int varOffset = offset + 8;
      if (this.particleSystemId != null) {
         // writeVarString returns the bytes it used, prefix included, which moves varOffset to the
         // end of the record.
         varOffset += PacketIO.writeVarString(mem, varOffset, this.particleSystemId, 4096000);
      }

      return varOffset - offset;
   }

   /**
    * Must agree with serialize: 8 fixed bytes plus, when the id is set, its encoded size.
    */
   public int computeSize() {
      int size = 8;
      if (this.particleSystemId != null) {
         size += PacketIO.stringSize(this.particleSystemId);
      }

      return size;
   }

   /**
    * A field-by-field copy is complete here because every field is an enum, a String or an int.
    */
   @Override
   public BlockCollisionEffectRule clone() {
      BlockCollisionEffectRule copy = new BlockCollisionEffectRule();
      copy.contact = this.contact;
      copy.particleEvent = this.particleEvent;
      copy.particleSystemId = this.particleSystemId;
      copy.soundEvent = this.soundEvent;
      copy.soundEventIndex = this.soundEventIndex;
      return copy;
   }

   /**
    * Compares all five fields, and hashCode hashes the same five, which keeps the two consistent.
    */
   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof BlockCollisionEffectRule other)) {
         return false;
      } else {
         return !Objects.equals(this.contact, other.contact)
            ? false
            : Objects.equals(this.particleEvent, other.particleEvent)
               && Objects.equals(this.particleSystemId, other.particleSystemId)
               && Objects.equals(this.soundEvent, other.soundEvent)
               && this.soundEventIndex == other.soundEventIndex;
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.contact, this.particleEvent, this.particleSystemId, this.soundEvent, this.soundEventIndex);
   }
}
