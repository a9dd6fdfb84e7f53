/*
 * Encodes and decodes the packet that opens a server-built custom page from a lifetime, a list of
 * UI commands and a list of event bindings. A 9-byte head holds the lifetime byte and two offset
 * slots. The commands list follows, then the bindings list, each as a count prefix and its
 * entries, and each slot must hold the distance from the head's end to its list. toObject checks
 * each slot with requireSlot and each count with readCount before allocating, then decodes entries
 * in order through one cursor. serialize and computeSize follow the same order.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.NetworkChannel;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.ToClientPacket;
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
 * Shows a custom page built on the server, in place of the custom page open before: its lifetime,
 * the commands that build it, in order, and its event bindings.
 */
public class CustomPage implements Packet, ToClientPacket {
   public static final int PACKET_ID = 325;
   public static final boolean IS_COMPRESSED = false;
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   /**
    * Byte 0 holds the lifetime; the offset slots of Commands and EventBindings sit at 1 and 5.
    */
   public static final int FIXED_BLOCK_SIZE = 1;
   public static final int VARIABLE_FIELD_COUNT = 2;
   public static final int VARIABLE_BLOCK_START = 9;
   public static final int MAX_SIZE = 1677721600;
   @Nonnull
   public CustomPageLifetime lifetime = CustomPageLifetime.CanDismiss;
   @Nonnull
   public CustomUICommand[] commands = new CustomUICommand[0];
   @Nonnull
   public CustomUIEventBinding[] eventBindings = new CustomUIEventBinding[0];

   @Override
   public int getId() {
      return PACKET_ID;
   }

   @Nonnull
   @Override
   public NetworkChannel getChannel() {
      return NetworkChannel.Default;
   }

   public CustomPage() {
   }

   public CustomPage(@Nonnull CustomPageLifetime lifetime, @Nonnull CustomUICommand[] commands, @Nonnull CustomUIEventBinding[] eventBindings) {
      this.lifetime = lifetime;
      this.commands = commands;
      // The arrays are kept by reference, not copied.
      this.eventBindings = eventBindings;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("CustomPage", offset, (int)mem.byteSize());
      } else {
         // 9 bytes cover the lifetime and both slots; the lists are bounded later by readCount.
         long needed = offset + 9L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("CustomPage", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   /**
    * slotPosition is absolute. A slot must equal where the previous field ended.
    */
   private static void requireSlot(@Nonnull MemorySegment mem, int slotPosition, int expected, @Nonnull String fieldName) {
      int slot = mem.get(PacketIO.PROTO_INT, slotPosition);
      if (slot != expected) {
         throw ProtocolException.nonCanonicalLayout(fieldName, slot, expected);
      }
   }

   /**
    * Reads an array count and checks that the buffer can hold that many entries of at least
    * minSize bytes each, before anything is allocated.
    */
   private static long readCount(@Nonnull MemorySegment mem, int off, int minSize, @Nonnull String fieldName) {
      long packed = VarInt.getWithLength(mem, off);
      // -1 marks a malformed prefix. A count that reads as a negative int is rejected too, since
      // it would become a negative array length.
      if (packed == -1L || (int)packed < 0) {
         throw ProtocolException.invalidVarInt(fieldName);
      }

      // The prefix size and the minimum size of all entries are summed as longs, so a huge count
      // cannot overflow. Example: 3 commands at off 9 with a one-byte prefix and minSize 10 need 9
      // + 1 + 30 = 40 bytes.
      long needed = off + (packed >>> 32) + (int)packed * (long)minSize;
      if (needed > mem.byteSize()) {
         throw ProtocolException.bufferTooSmall(fieldName, (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
      }

      return packed;
   }

   @Nonnull
   public static CustomPage toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static CustomPage toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static CustomPage toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 9;
      int off = varBase;
      ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
      // The commands list starts right at varBase, so its slot must read 0.
      requireSlot(mem, offset + 1, off - varBase, "Commands");
      // Each command takes at least 10 bytes, which readCount uses to reject counts the buffer
      // cannot hold.
      long commandsPacked = readCount(mem, off, 10, "Commands");
      off += (int)(commandsPacked >>> 32);
      // The low half of the packed value is the count, and readCount has already bounded it by the
      // bytes left in the buffer.
      CustomUICommand[] commandsValue = new CustomUICommand[(int)commandsPacked];
      for (int i = 0; i < commandsValue.length; i++) {
         commandsValue[i] = CustomUICommand.toObject(mem, off, walkCursor);
         // Each decoder leaves the cursor at its end, which is the next entry's start.
         off = walkCursor.position;
      }

      // After the commands, off - varBase is the byte length of the head-free commands list, which
      // the EventBindings slot must equal.
      requireSlot(mem, offset + 5, off - varBase, "EventBindings");
      // Each binding takes at least 9 bytes.
      long bindingsPacked = readCount(mem, off, 9, "EventBindings");
      off += (int)(bindingsPacked >>> 32);
      CustomUIEventBinding[] bindingsValue = new CustomUIEventBinding[(int)bindingsPacked];
      for (int i = 0; i < bindingsValue.length; i++) {
         bindingsValue[i] = CustomUIEventBinding.toObject(mem, off, walkCursor);
         off = walkCursor.position;
      }

      // The lifetime byte is decoded last, so a bad lifetime is reported only after both lists
      // parse.
      CustomPage result = new CustomPage(CustomPageLifetime.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 0)), commandsValue, bindingsValue);
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      mem.set(PacketIO.PROTO_BYTE, offset + 0, (byte)this.lifetime.getValue());
      int varOffset = offset + 9;
      // The Commands slot always gets 0.
      mem.set(PacketIO.PROTO_INT, offset + 1, varOffset - offset - 9);
      varOffset += VarInt.set(mem, varOffset, this.commands.length);
      for (CustomUICommand command : this.commands) {
         // Commands are written with serialize, the counterpart of the CustomUICommand.toObject
         // call that reads them.
         varOffset += command.serialize(mem, varOffset);
      }

      // This slot is written after the commands, once their total length is known.
      mem.set(PacketIO.PROTO_INT, offset + 5, varOffset - offset - 9);
      varOffset += VarInt.set(mem, varOffset, this.eventBindings.length);
      for (CustomUIEventBinding binding : this.eventBindings) {
         varOffset += binding.serialize(mem, varOffset);
      }

      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      // Must equal serialize's result: the head, both count prefixes and every entry's size.
      int size = 9 + VarInt.size(this.commands.length) + VarInt.size(this.eventBindings.length);
      for (CustomUICommand command : this.commands) {
         size += command.computeSize();
      }

      for (CustomUIEventBinding binding : this.eventBindings) {
         size += binding.computeSize();
      }

      return size;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof CustomPage other)) {
         return false;
      } else {
         return this.lifetime == other.lifetime && Arrays.equals(this.commands, other.commands) && Arrays.equals(this.eventBindings, other.eventBindings);
      }
   }

   @Override
   public int hashCode() {
      // Combines the lifetime and both arrays by content, consistent with the Arrays.equals checks
      // in equals.
      return 31 * (31 * Objects.hashCode(this.lifetime) + Arrays.hashCode(this.commands)) + Arrays.hashCode(this.eventBindings);
   }
}
