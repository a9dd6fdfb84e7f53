/*
 * Encodes and decodes the collision effect as a wire record: a 25-byte fixed block followed by
 * variable data. The fixed block holds a null-bit byte, the radius, a 12-byte position offset and
 * two int slots giving where the node name and the rules start, relative to byte 25. toObject
 * walks the variable data first, checking each slot against its running position and decoding the
 * rules in sequence through a shared cursor, then reads the fixed fields. serialize writes the
 * same layout.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;
import org.joml.Vector3fc;

import java.lang.foreign.MemorySegment;
import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A sphere that follows a model node and plays the first matching rule's effects when it starts
 * to touch a block or fluid.
 */
public class BlockCollisionEffect {
   /**
    * Bit 0 of the single null-bit byte marks positionOffset as present.
    */
   public static final int NULLABLE_BIT_FIELD_SIZE = 1;
   public static final int FIXED_BLOCK_SIZE = 17;
   public static final int VARIABLE_FIELD_COUNT = 2;
   /**
    * The 17 bytes of data plus the two 4-byte slots at 17 and 21.
    */
   public static final int VARIABLE_BLOCK_START = 25;
   public static final int MAX_SIZE = 1677721600;
   @Nonnull
   public String targetNodeName = "";
   public float radius;
   @Nullable
   public Vector3fc positionOffset;
   @Nonnull
   public BlockCollisionEffectRule[] rules = new BlockCollisionEffectRule[0];

   public BlockCollisionEffect() {
   }

   public BlockCollisionEffect(@Nonnull String targetNodeName, float radius, @Nullable Vector3fc positionOffset, @Nonnull BlockCollisionEffectRule[] rules) {
      this.targetNodeName = targetNodeName;
      this.radius = radius;
      this.positionOffset = positionOffset;
      this.rules = rules;
   }

   /**
    * Shares the rules array and the vector with other, whereas clone gives each rule its own copy.
    */
   public BlockCollisionEffect(@Nonnull BlockCollisionEffect other) {
      this.targetNodeName = other.targetNodeName;
      this.radius = other.radius;
      this.positionOffset = other.positionOffset;
      this.rules = other.rules;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("BlockCollisionEffect", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 25L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("BlockCollisionEffect", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   public static boolean hasPositionOffset(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 1) != 0;
   }

   /**
    * slotPosition is absolute. A slot must equal where the previous field ended, or -1 when its
    * field is absent.
    */
   private static void requireSlot(@Nonnull MemorySegment mem, int slotPosition, int expected, @Nonnull String fieldName) {
      int slot = mem.get(PacketIO.PROTO_INT, slotPosition);
      if (slot != expected) {
         throw ProtocolException.nonCanonicalLayout(fieldName, slot, expected);
      }
   }

   @Nonnull
   public static BlockCollisionEffect toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static BlockCollisionEffect toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static BlockCollisionEffect toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 25;
      int off = varBase;
      // Each rule reports where it ends through a cursor, so one is created when the caller passed
      // none; a caller's cursor is moved during the loop and finally set to the end.
      ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
      String targetNodeNameValue;
      // The name is the first variable field, so its slot must hold 0.
      requireSlot(mem, offset + 17, off - varBase, "TargetNodeName");
      long targetNodeNamePacked = VarInt.getWithLength(mem, off);
      targetNodeNameValue = PacketIO.readVarString("TargetNodeName", mem, off, 0, 4096000, targetNodeNamePacked);
      // off advances by the number in the low 32 bits of the packed long plus the prefix length in
      // the high 32 bits; a 10-byte name with a 1-byte prefix advances off by 11.
      off += (int)targetNodeNamePacked + (int)(targetNodeNamePacked >>> 32);

      BlockCollisionEffectRule[] rulesValue;
      // This slot must equal the bytes the name took, for example 11 for the name above.
      requireSlot(mem, offset + 21, off - varBase, "Rules");
      long rulesCount = VarInt.getWithLength(mem, off);
      if (rulesCount == -1L) {
         throw ProtocolException.invalidVarInt("Rules");
      }

      int rulesLen = (int)rulesCount;
      if (rulesLen > 4096000) {
         throw ProtocolException.arrayTooLong("Rules", rulesLen, 4096000);
      }

      // Here the low 32 bits hold the rule count and the high 32 bits the size of its prefix; a
      // packed value of -1 has already been rejected.
      off += (int)(rulesCount >>> 32);
      // Every entry takes at least 8 bytes, so a count the buffer cannot hold fails before allocation.
      if (off + rulesLen * 8L > mem.byteSize()) {
         // For example, 3 rules starting at byte 30 need at least 54 bytes.
         throw ProtocolException.bufferTooSmall("Rules", (int)Math.min(off + rulesLen * 8L, 2147483647L), (int)mem.byteSize());
      }

      rulesValue = new BlockCollisionEffectRule[rulesLen];
      for (int i = 0; i < rulesLen; i++) {
         // Each rule starts where the previous one ended, as reported through walkCursor.
         BlockCollisionEffectRule item = BlockCollisionEffectRule.toObject(mem, off, walkCursor);
         off = walkCursor.position;
         rulesValue[i] = item;
      }

      BlockCollisionEffect result = new BlockCollisionEffect();
      result.radius = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 1), "Radius");
      // When bit 0 is clear, the 12 vector bytes are ignored and the field stays null.
      result.positionOffset = hasPositionOffset(mem, offset) ? PacketIO.requireFinite(PacketIO.readVector3f(mem, offset + 5), "PositionOffset") : null;
      result.targetNodeName = targetNodeNameValue;
      result.rules = rulesValue;
      if (cursor != null) {
         // Leaves the caller's cursor after the last rule, so decoding can continue past this
         // record.
         cursor.position = off;
      }

      return result;
   }

   /**
    * Writes the null bits, the radius, the vector or zeros, then the slots and the variable data,
    * and returns the bytes written; computeSize adds up the same parts.
    */
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      byte nullBits0 = 0;
      if (this.positionOffset != null) {
         nullBits0 |= 1;
      }

      mem.set(PacketIO.PROTO_BYTE, offset + 0, nullBits0);
      PacketIO.requireFinite(this.radius, "Radius");
      mem.set(PacketIO.PROTO_FLOAT, offset + 1, this.radius);
      if (this.positionOffset != null) {
         PacketIO.requireFinite(this.positionOffset, "PositionOffset");
         PacketIO.writeVector3f(mem, offset + 5, this.positionOffset);
      } else {
         // An absent vector is written as 12 zero bytes, so no stale buffer contents end up in the
         // record.
         mem.asSlice(offset + 5, 12L).fill((byte)0);
      }

      int varOffset = offset + 25;
      // Slots hold offsets relative to byte 25; the name comes first, so this slot is always 0.
      mem.set(PacketIO.PROTO_INT, offset + 17, varOffset - offset - 25);
      varOffset += PacketIO.writeVarString(mem, varOffset, this.targetNodeName, 4096000);

      mem.set(PacketIO.PROTO_INT, offset + 21, varOffset - offset - 25);
      // Checked before the count is written, so an oversized array writes no count.
      if (this.rules.length > 4096000) {
         throw ProtocolException.arrayTooLong("Rules", this.rules.length, 4096000);
      }

      varOffset += VarInt.set(mem, varOffset, this.rules.length);
      for (BlockCollisionEffectRule item : this.rules) {
         varOffset += item.serialize(mem, varOffset);
      }

      return varOffset - offset;
   }

   public int computeSize() {
      int size = 25;
      size += PacketIO.stringSize(this.targetNodeName);
      size += VarInt.size(this.rules.length);
      for (BlockCollisionEffectRule item : this.rules) {
         size += item.computeSize();
      }

      return size;
   }

   @Override
   public BlockCollisionEffect clone() {
      BlockCollisionEffect copy = new BlockCollisionEffect();
      copy.targetNodeName = this.targetNodeName;
      copy.radius = this.radius;
      copy.positionOffset = this.positionOffset;
      // The rules are cloned one by one, while the name string and the vector are shared.
      copy.rules = Arrays.stream(this.rules).map(item -> item.clone()).toArray(BlockCollisionEffectRule[]::new);
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof BlockCollisionEffect other)) {
         return false;
      } else {
         return Objects.equals(this.targetNodeName, other.targetNodeName)
            && this.radius == other.radius
            && Objects.equals(this.positionOffset, other.positionOffset)
            && Arrays.equals(this.rules, other.rules);
      }
   }

   @Override
   public int hashCode() {
      int result = 1;
      result = 31 * result + Objects.hashCode(this.targetNodeName);
      result = 31 * result + Objects.hashCode(this.radius);
      result = 31 * result + Objects.hashCode(this.positionOffset);
      result = 31 * result + Arrays.hashCode(this.rules);
      return result;
   }
}
