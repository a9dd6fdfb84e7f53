/*
 * Encodes and decodes the packet that sends a surface kind, a surface id and a list of at most 64
 * polymorphic UI commands. The 9-byte head holds the kind byte and two 4-byte offset slots. The id
 * string follows, then the command count and the commands, back to back. Each slot must hold the
 * byte distance from the head's end to its field, and toObject checks this through requireSlot, so
 * only one layout is accepted. Commands are written with their type id and read in turn through a
 * shared cursor, and computeSize adds up the same pieces serialize writes.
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
 * Applies a batch of serverside UI commands, in order, to the page or HUD widget with the given id.
 */
public class ApplyServersideUICommands implements Packet, ToClientPacket {
   public static final int PACKET_ID = 207;
   public static final boolean IS_COMPRESSED = false;
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   /**
    * Byte 0 holds the kind; the offset slots of Id and Commands sit at 1 and 5.
    */
   public static final int FIXED_BLOCK_SIZE = 1;
   public static final int VARIABLE_FIELD_COUNT = 2;
   public static final int VARIABLE_BLOCK_START = 9;
   public static final int MAX_SIZE = 1677721600;
   @Nonnull
   public UISurfaceKind kind = UISurfaceKind.Page;
   @Nonnull
   public String id = "";
   @Nonnull
   public ServersideUICommand[] commands = new ServersideUICommand[0];

   @Override
   public int getId() {
      return PACKET_ID;
   }

   @Nonnull
   @Override
   public NetworkChannel getChannel() {
      return NetworkChannel.Default;
   }

   public ApplyServersideUICommands() {
   }

   public ApplyServersideUICommands(@Nonnull UISurfaceKind kind, @Nonnull String id, @Nonnull ServersideUICommand[] commands) {
      this.kind = kind;
      this.id = id;
      this.commands = commands;
   }

   /**
    * The commands array is shared with other, not copied, so changing an element through one
    * packet shows in the other; clone makes the deep copy.
    */
   public ApplyServersideUICommands(@Nonnull ApplyServersideUICommands other) {
      this.kind = other.kind;
      this.id = other.id;
      this.commands = other.commands;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("ApplyServersideUICommands", offset, (int)mem.byteSize());
      } else {
         // 9 bytes cover the kind and both slots; the variable part is checked later, field by
         // field.
         long needed = offset + 9L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("ApplyServersideUICommands", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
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

   @Nonnull
   public static ApplyServersideUICommands toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static ApplyServersideUICommands toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static ApplyServersideUICommands toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      // Slot values are relative to varBase, not to offset, so the Id slot must always read 0.
      int varBase = offset + 9;
      int off = varBase;
      // Command decoders report their end through a cursor, so a fresh one is made when the caller
      // passed none.
      ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
      requireSlot(mem, offset + 1, off - varBase, "Id");
      long idPacked = VarInt.getWithLength(mem, off);
      String idValue = PacketIO.readVarString("Id", mem, off, 0, 128, idPacked);
      off += (int)idPacked + (int)(idPacked >>> 32);
      // Example: an id of "hud" takes 1 prefix byte plus 3 bytes, so off is varBase + 4 here and
      // the Commands slot must hold 4.
      requireSlot(mem, offset + 5, off - varBase, "Commands");
      long commandsCount = VarInt.getWithLength(mem, off);
      // -1 is the marker for a malformed count, and it is checked before the value is used as a
      // length.
      if (commandsCount == -1L) {
         throw ProtocolException.invalidVarInt("Commands");
      }

      int commandsLen = (int)commandsCount;
      if (commandsLen > 64) {
         throw ProtocolException.arrayTooLong("Commands", commandsLen, 64);
      }

      // Only the prefix length is added here, since the count itself is not a byte length.
      off += (int)(commandsCount >>> 32);
      // Every command takes at least 6 bytes, so a count the buffer cannot hold fails before allocation.
      if (off + commandsLen * 6L > mem.byteSize()) {
         throw ProtocolException.bufferTooSmall("Commands", (int)Math.min(off + commandsLen * 6L, 2147483647L), (int)mem.byteSize());
      }

      ServersideUICommand[] commandsValue = new ServersideUICommand[commandsLen];
      for (int i = 0; i < commandsLen; i++) {
         // Each command decoder leaves the cursor at its end, which becomes the start of the next
         // command. When the caller's cursor is in use, it moves along the way.
         commandsValue[i] = ServersideUICommand.toObject(mem, off, walkCursor);
         off = walkCursor.position;
      }

      // The kind byte is decoded last, after all variable fields, so a bad kind is reported only
      // once the rest has parsed.
      ApplyServersideUICommands result = new ApplyServersideUICommands(UISurfaceKind.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 0)), idValue, commandsValue);
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      // The limit is checked before any byte is written, so an oversize list leaves the buffer
      // unchanged. toObject applies the same cap of 64.
      if (this.commands.length > 64) {
         throw ProtocolException.arrayTooLong("Commands", this.commands.length, 64);
      }

      mem.set(PacketIO.PROTO_BYTE, offset + 0, (byte)this.kind.getValue());
      int varOffset = offset + 9;
      // The Id slot always gets 0, because the id starts right at the variable block.
      mem.set(PacketIO.PROTO_INT, offset + 1, varOffset - offset - 9);
      varOffset += PacketIO.writeVarString(mem, varOffset, this.id, 128);
      // The Commands slot gets the id's encoded length, the value toObject expects.
      mem.set(PacketIO.PROTO_INT, offset + 5, varOffset - offset - 9);
      varOffset += VarInt.set(mem, varOffset, this.commands.length);
      for (ServersideUICommand command : this.commands) {
         // Commands go out with their type id, so the reader can tell which command kind follows.
         varOffset += command.serializeWithTypeId(mem, varOffset);
      }

      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      // Must equal what serialize returns: 9 head bytes, the id with its prefix, the count prefix
      // and each command with its type id.
      int size = 9 + PacketIO.stringSize(this.id) + VarInt.size(this.commands.length);
      for (ServersideUICommand command : this.commands) {
         size += command.computeSizeWithTypeId();
      }

      return size;
   }

   @Override
   public ApplyServersideUICommands clone() {
      ApplyServersideUICommands copy = new ApplyServersideUICommands();
      copy.kind = this.kind;
      copy.id = this.id;
      // Each command is cloned, so the copy's commands can change without touching this packet's.
      // The id is a String and is shared.
      copy.commands = Arrays.stream(this.commands).map(ServersideUICommand::clone).toArray(ServersideUICommand[]::new);
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof ApplyServersideUICommands other)) {
         return false;
      } else {
         return this.kind == other.kind && this.id.equals(other.id) && Arrays.equals(this.commands, other.commands);
      }
   }

   @Override
   public int hashCode() {
      // Arrays.hashCode hashes the commands by content, matching the Arrays.equals used in equals.
      return 31 * Objects.hash(this.kind, this.id) + Arrays.hashCode(this.commands);
   }
}
