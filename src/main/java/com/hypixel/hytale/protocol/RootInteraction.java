/*
 * Encodes a root interaction as a 33-byte fixed block followed by a variable block holding the id
 * string, the interactions array and the tags array, each array being a VarInt count then
 * four-byte ints. The fixed block holds a presence bit for the optional cooldown, 15 bytes
 * reserved for it, the click flag and timeout, and three int slots giving each variable field's
 * start relative to byte 33. toObject decodes the variable fields first, checking each slot
 * against where the previous field ended, then reads the fixed fields. serialize and computeSize
 * follow the same layout.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The client form of a root interaction asset: the interaction indexes of its chain, its tag
 * indexes, the cooldown it starts and how clicks queue on it.
 */
public class RootInteraction {
   public static final int NULLABLE_BIT_FIELD_SIZE = 1;
   public static final int FIXED_BLOCK_SIZE = 21;
   public static final int VARIABLE_FIELD_COUNT = 3;
   /**
    * The fixed values take 21 bytes and are followed by three four-byte offset slots at 21, 25 and
    * 29, so variable data starts at 33.
    */
   public static final int VARIABLE_BLOCK_START = 33;
   public static final int MAX_SIZE = 49152048;
   @Nonnull
   public String id = "";
   @Nonnull
   public int[] interactions = new int[0];
   @Nonnull
   public int[] tags = new int[0];
   @Nullable
   public InteractionCooldown cooldown;
   public boolean requireNewClick;
   public float clickQueuingTimeout;

   public RootInteraction() {
   }

   public RootInteraction(@Nonnull String id, @Nonnull int[] interactions, @Nonnull int[] tags, @Nullable InteractionCooldown cooldown, boolean requireNewClick, float clickQueuingTimeout) {
      this.id = id;
      this.interactions = interactions;
      this.tags = tags;
      this.cooldown = cooldown;
      this.requireNewClick = requireNewClick;
      this.clickQueuingTimeout = clickQueuingTimeout;
   }

   /**
    * Copies references, so the new object shares the interactions and tags arrays and the cooldown
    * with other; clone makes independent copies.
    */
   public RootInteraction(@Nonnull RootInteraction other) {
      this.id = other.id;
      this.interactions = other.interactions;
      this.tags = other.tags;
      this.cooldown = other.cooldown;
      this.requireNewClick = other.requireNewClick;
      this.clickQueuingTimeout = other.clickQueuingTimeout;
   }

   /**
    * Checks only that the 33-byte fixed block fits; the variable fields are checked as toObject
    * reaches them. The long sum avoids int wrap.
    */
   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("RootInteraction", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 33L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("RootInteraction", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   /**
    * Bit 0 of byte 0 is set by serialize exactly when cooldown is non-null.
    */
   public static boolean hasCooldown(@Nonnull MemorySegment mem, int offset) {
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
   public static RootInteraction toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static RootInteraction toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static RootInteraction toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 33;
      int off = varBase;
      String idValue;
      // Slots hold offsets from varBase, so the id, which comes first, must have slot 0; any other
      // value throws rather than being followed.
      requireSlot(mem, offset + 21, off - varBase, "Id");
      // The low 32 bits of the packed result hold the decoded value and the high 32 bits hold how
      // many bytes the VarInt took, so advancing by both steps past the prefix and the bytes it
      // counts.
      long idPacked = VarInt.getWithLength(mem, off);
      idValue = PacketIO.readVarString("Id", mem, off, 0, 4096000, idPacked);
      off += (int)idPacked + (int)(idPacked >>> 32);

      int[] interactionsValue;
      // Must equal the id's total encoded size, so if the id took 5 bytes the slot must read 5.
      requireSlot(mem, offset + 25, off - varBase, "Interactions");
      long interactionsCount = VarInt.getWithLength(mem, off);
      // A result of -1 marks a VarInt that could not be decoded.
      if (interactionsCount == -1L) {
         throw ProtocolException.invalidVarInt("Interactions");
      }

      int interactionsLen = (int)interactionsCount;
      // Counts above 4096000 are rejected before any buffer check or allocation.
      if (interactionsLen > 4096000) {
         throw ProtocolException.arrayTooLong("Interactions", interactionsLen, 4096000);
      }

      off += (int)(interactionsCount >>> 32);
      // Every entry takes at least 4 bytes, so a count the buffer cannot hold fails before allocation.
      if (off + interactionsLen * 4L > mem.byteSize()) {
         throw ProtocolException.bufferTooSmall("Interactions", (int)Math.min(off + interactionsLen * 4L, 2147483647L), (int)mem.byteSize());
      }

      interactionsValue = new int[interactionsLen];
      for (int i = 0; i < interactionsLen; i++) {
         int item = mem.get(PacketIO.PROTO_INT, off);
         off += 4;
         interactionsValue[i] = item;
      }

      int[] tagsValue;
      // Must equal the id size plus the interactions count VarInt plus 4 bytes per entry; a 5-byte
      // id and two interactions give 5 + VarInt.size(2) + 8.
      requireSlot(mem, offset + 29, off - varBase, "Tags");
      long tagsCount = VarInt.getWithLength(mem, off);
      if (tagsCount == -1L) {
         throw ProtocolException.invalidVarInt("Tags");
      }

      int tagsLen = (int)tagsCount;
      if (tagsLen > 4096000) {
         throw ProtocolException.arrayTooLong("Tags", tagsLen, 4096000);
      }

      off += (int)(tagsCount >>> 32);
      // Every entry takes at least 4 bytes, so a count the buffer cannot hold fails before allocation.
      if (off + tagsLen * 4L > mem.byteSize()) {
         throw ProtocolException.bufferTooSmall("Tags", (int)Math.min(off + tagsLen * 4L, 2147483647L), (int)mem.byteSize());
      }

      tagsValue = new int[tagsLen];
      for (int i = 0; i < tagsLen; i++) {
         int item = mem.get(PacketIO.PROTO_INT, off);
         off += 4;
         tagsValue[i] = item;
      }

      RootInteraction result = new RootInteraction();
      // The cooldown is decoded from its fixed bytes at offset 1 only when the presence bit is
      // set; otherwise those bytes are ignored.
      result.cooldown = hasCooldown(mem, offset) ? InteractionCooldown.toObject(mem, offset + 1) : null;
      result.requireNewClick = mem.get(PacketIO.PROTO_BOOL, offset + 16);
      result.clickQueuingTimeout = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 17), "ClickQueuingTimeout");
      result.id = idValue;
      result.interactions = interactionsValue;
      result.tags = tagsValue;
      // The cursor is left just past the tags array, where any following data in the segment
      // begins.
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   /**
    * The caller must provide computeSize() bytes from offset, and the value returned equals
    * computeSize() for the same object.
    */
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      byte nullBits0 = 0;
      if (this.cooldown != null) {
         nullBits0 |= 1;
      }

      mem.set(PacketIO.PROTO_BYTE, offset + 0, nullBits0);
      if (this.cooldown != null) {
         this.cooldown.serialize(mem, offset + 1);
      } else {
         // An absent cooldown still occupies its 15 bytes, zeroed so that the whole fixed block is
         // written.
         mem.asSlice(offset + 1, 15L).fill((byte)0);
      }

      mem.set(PacketIO.PROTO_BOOL, offset + 16, this.requireNewClick);
      PacketIO.requireFinite(this.clickQueuingTimeout, "ClickQueuingTimeout");
      mem.set(PacketIO.PROTO_FLOAT, offset + 17, this.clickQueuingTimeout);
      int varOffset = offset + 33;
      // Each slot is written just before its field as the distance from byte 33. This gives 0 for
      // the id and the running total for the later fields, which is exactly what toObject's
      // requireSlot expects.
      mem.set(PacketIO.PROTO_INT, offset + 21, varOffset - offset - 33);
      varOffset += PacketIO.writeVarString(mem, varOffset, this.id, 4096000);

      mem.set(PacketIO.PROTO_INT, offset + 25, varOffset - offset - 33);
      // This is the same 4096000 cap that toObject enforces, so any array written here can be read
      // back.
      if (this.interactions.length > 4096000) {
         throw ProtocolException.arrayTooLong("Interactions", this.interactions.length, 4096000);
      }

      varOffset += VarInt.set(mem, varOffset, this.interactions.length);
      for (int item : this.interactions) {
         mem.set(PacketIO.PROTO_INT, varOffset, item);
         varOffset += 4;
      }

      mem.set(PacketIO.PROTO_INT, offset + 29, varOffset - offset - 33);
      if (this.tags.length > 4096000) {
         throw ProtocolException.arrayTooLong("Tags", this.tags.length, 4096000);
      }

      varOffset += VarInt.set(mem, varOffset, this.tags.length);
      for (int item : this.tags) {
         mem.set(PacketIO.PROTO_INT, varOffset, item);
         varOffset += 4;
      }

      return varOffset - offset;
   }

   /**
    * Must stay in step with serialize: 33 fixed bytes, the encoded id, and for each array its
    * VarInt count plus 4 bytes per entry.
    */
   public int computeSize() {
      int size = 33;
      size += PacketIO.stringSize(this.id);
      size += VarInt.size(this.interactions.length) + this.interactions.length * 4;
      size += VarInt.size(this.tags.length) + this.tags.length * 4;

      return size;
   }

   /**
    * Unlike the copy constructor, clone gives the copy its own arrays and cooldown, so changing
    * them does not affect this object.
    */
   @Override
   public RootInteraction clone() {
      RootInteraction copy = new RootInteraction();
      copy.id = this.id;
      copy.interactions = Arrays.copyOf(this.interactions, this.interactions.length);
      copy.tags = Arrays.copyOf(this.tags, this.tags.length);
      copy.cooldown = this.cooldown != null ? this.cooldown.clone() : null;
      copy.requireNewClick = this.requireNewClick;
      copy.clickQueuingTimeout = this.clickQueuingTimeout;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof RootInteraction other)) {
         return false;
      } else {
         return Objects.equals(this.id, other.id)
            && Arrays.equals(this.interactions, other.interactions)
            && Arrays.equals(this.tags, other.tags)
            && Objects.equals(this.cooldown, other.cooldown)
            && this.requireNewClick == other.requireNewClick
            && this.clickQueuingTimeout == other.clickQueuingTimeout;
      }
   }

   /**
    * Combines the fields in the same order that equals compares them. Arrays.hashCode makes the
    * arrays hash by content, matching Arrays.equals.
    */
   @Override
   public int hashCode() {
      int result = 1;
      result = 31 * result + Objects.hashCode(this.id);
      result = 31 * result + Arrays.hashCode(this.interactions);
      result = 31 * result + Arrays.hashCode(this.tags);
      result = 31 * result + Objects.hashCode(this.cooldown);
      result = 31 * result + Objects.hashCode(this.requireNewClick);
      result = 31 * result + Objects.hashCode(this.clickQueuingTimeout);
      return result;
   }
}
