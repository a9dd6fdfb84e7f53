/*
 * A ServersideUICommand subtype that sets a named property on the elements a selector string
 * picks, carrying a UIDataValue. The body has no fixed fields, only three int offset slots at 0, 4
 * and 8. They are followed by the selector string, the property string and the value with its type
 * id. toObject checks that each slot equals where the previous field ended. serialize, computeSize
 * and toObject must therefore keep that field order.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * UI command: Sets a property of the elements a selector matches.
 */
public class SetElementPropertyServersideUICommand extends ServersideUICommand {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 0;
   public static final int VARIABLE_FIELD_COUNT = 3;
   /**
    * Twelve bytes: the three 4-byte slots, since there are no fixed fields.
    */
   public static final int VARIABLE_BLOCK_START = 12;
   public static final int MAX_SIZE = 1677721600;
   @Nonnull
   public String selector = "";
   @Nonnull
   public String property = "";
   /**
    * Left null by the no-argument constructor; it must be set before serialize, computeSize or
    * clone, which call its methods.
    */
   @Nonnull
   public UIDataValue value;

   public SetElementPropertyServersideUICommand() {
   }

   public SetElementPropertyServersideUICommand(@Nonnull String selector, @Nonnull String property, @Nonnull UIDataValue value) {
      this.selector = selector;
      this.property = property;
      this.value = value;
   }

   /**
    * This constructor shares the other command's value object, whereas clone copies it.
    */
   public SetElementPropertyServersideUICommand(@Nonnull SetElementPropertyServersideUICommand other) {
      this.selector = other.selector;
      this.property = other.property;
      this.value = other.value;
   }

   /**
    * Only the 12-byte slot area must fit; the strings and the value are bounds-checked as they are
    * read.
    */
   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("SetElementPropertyServersideUICommand", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 12L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("SetElementPropertyServersideUICommand", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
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
   public static SetElementPropertyServersideUICommand toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static SetElementPropertyServersideUICommand toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static SetElementPropertyServersideUICommand toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 12;
      int off = varBase;
      // A private cursor is used when none is given, because UIDataValue.toObject reports where
      // the value ended only through cursor.position.
      ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
      String selectorValue;
      // Selector is first in the variable block, so its slot must be 0.
      requireSlot(mem, offset + 0, off - varBase, "Selector");
      long selectorPacked = VarInt.getWithLength(mem, off);
      selectorValue = PacketIO.readVarString("Selector", mem, off, 0, 4096000, selectorPacked);
      // The low 32 bits are the string's byte length and the high 32 bits its prefix size. A
      // 6-byte selector with a 1-byte prefix makes 7 the value the Property slot must hold.
      off += (int)selectorPacked + (int)(selectorPacked >>> 32);

      String propertyValue;
      requireSlot(mem, offset + 4, off - varBase, "Property");
      long propertyPacked = VarInt.getWithLength(mem, off);
      propertyValue = PacketIO.readVarString("Property", mem, off, 0, 4096000, propertyPacked);
      off += (int)propertyPacked + (int)(propertyPacked >>> 32);

      UIDataValue valueValue;
      // The value is always present and has no null bit, so its slot must equal the end of the
      // property string.
      requireSlot(mem, offset + 8, off - varBase, "Value");
      valueValue = UIDataValue.toObject(mem, off, walkCursor);
      // The cursor's position now marks the end of the value and so of this command.
      off = walkCursor.position;

      SetElementPropertyServersideUICommand result = new SetElementPropertyServersideUICommand();
      result.selector = selectorValue;
      result.property = propertyValue;
      result.value = valueValue;
      // Only a caller cursor is advanced; with none, the end position is dropped.
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      int varOffset = offset + 12;
      // Offsets are relative to offset+12, so the selector's slot is always 0 and each later slot
      // is a running byte total.
      mem.set(PacketIO.PROTO_INT, offset + 0, varOffset - offset - 12);
      varOffset += PacketIO.writeVarString(mem, varOffset, this.selector, 4096000);

      mem.set(PacketIO.PROTO_INT, offset + 4, varOffset - offset - 12);
      varOffset += PacketIO.writeVarString(mem, varOffset, this.property, 4096000);

      mem.set(PacketIO.PROTO_INT, offset + 8, varOffset - offset - 12);
      // The value is written with its type id in front, matching computeSizeWithTypeId in
      // computeSize.
      varOffset += this.value.serializeWithTypeId(mem, varOffset);

      // Returns the bytes written from offset, slots included, which equals computeSize for the
      // same object.
      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      // Mirrors serialize: 12 slot bytes, both prefixed strings and the value with its type id.
      int size = 12;
      size += PacketIO.stringSize(this.selector);
      size += PacketIO.stringSize(this.property);
      size += this.value.computeSizeWithTypeId();

      return size;
   }

   @Override
   public SetElementPropertyServersideUICommand clone() {
      SetElementPropertyServersideUICommand copy = new SetElementPropertyServersideUICommand();
      copy.selector = this.selector;
      copy.property = this.property;
      // The value is cloned, so changing the copy's value leaves this command's value untouched;
      // the strings can be shared as they are.
      copy.value = this.value.clone();
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof SetElementPropertyServersideUICommand other)) {
         return false;
      } else {
         // Objects.equals lets a command whose value is still null compare without throwing.
         return Objects.equals(this.selector, other.selector)
            && Objects.equals(this.property, other.property)
            && Objects.equals(this.value, other.value);
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.selector, this.property, this.value);
   }
}
