/*
 * Encodes and decodes the client-to-server packet that names a UI surface kind, a surface id, a
 * command id and an optional parameter. serialize writes a 14-byte header, then the two strings
 * and the parameter back to back. The header holds the null bits, the kind byte and three int
 * offset slots. computeSize predicts exactly that length. toObject walks the same layout in the
 * same order and rejects any slot that does not equal where the previous field ended, so it
 * accepts only the layout serialize produces. A ReadCursor passed in is left just past the packet,
 * so callers can go on reading what follows.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.NetworkChannel;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.ToServerPacket;
import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The player invoked a command of a serverside UI surface (a bound ICommand property), with the
 * command's parameter if it has one.
 */
public class InvokeServersideUICommand implements Packet, ToServerPacket {
   public static final int PACKET_ID = 324;
   public static final boolean IS_COMPRESSED = false;
   public static final int NULLABLE_BIT_FIELD_SIZE = 1;
   /**
    * Byte 0 holds the null bits and byte 1 the kind; the offset slots of Id, CommandId and
    * Parameter sit at 2, 6 and 10.
    */
   public static final int FIXED_BLOCK_SIZE = 2;
   public static final int VARIABLE_FIELD_COUNT = 3;
   public static final int VARIABLE_BLOCK_START = 14;
   public static final int MAX_SIZE = 1677721600;
   @Nonnull
   public UISurfaceKind kind = UISurfaceKind.Page;
   @Nonnull
   public String id = "";
   @Nonnull
   public String commandId = "";
   @Nullable
   public UIDataValue parameter;

   @Override
   public int getId() {
      return PACKET_ID;
   }

   @Nonnull
   @Override
   public NetworkChannel getChannel() {
      return NetworkChannel.Default;
   }

   public InvokeServersideUICommand() {
   }

   public InvokeServersideUICommand(@Nonnull UISurfaceKind kind, @Nonnull String id, @Nonnull String commandId, @Nullable UIDataValue parameter) {
      this.kind = kind;
      this.id = id;
      this.commandId = commandId;
      this.parameter = parameter;
   }

   /**
    * Checks only that the 14-byte header fits; the variable part is bounds-checked by the string
    * and value readers as they walk it. The sum is taken as a long so a large offset cannot wrap
    * to a negative int, and the size reported in the error is clamped to Integer.MAX_VALUE.
    */
   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("InvokeServersideUICommand", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 14L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("InvokeServersideUICommand", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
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
   public static InvokeServersideUICommand toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static InvokeServersideUICommand toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static InvokeServersideUICommand toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 14;
      int off = varBase;
      // A private cursor is made when the caller gives none, because UIDataValue.toObject reports
      // where the parameter ended only through the cursor's position.
      ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
      // Id is always the first field of the variable block, so its slot must hold 0.
      requireSlot(mem, offset + 2, off - varBase, "Id");
      // The packed long carries the decoded VarInt (the string's byte length) in its low 32 bits
      // and the VarInt's own byte count in its high 32 bits. The step below moves off past both,
      // so a 5-byte id behind a 1-byte prefix advances off by 6.
      long idPacked = VarInt.getWithLength(mem, off);
      String idValue = PacketIO.readVarString("Id", mem, off, 0, 128, idPacked);
      off += (int)idPacked + (int)(idPacked >>> 32);
      requireSlot(mem, offset + 6, off - varBase, "CommandId");
      long commandIdPacked = VarInt.getWithLength(mem, off);
      String commandIdValue = PacketIO.readVarString("CommandId", mem, off, 0, 128, commandIdPacked);
      off += (int)commandIdPacked + (int)(commandIdPacked >>> 32);
      UIDataValue parameterValue = null;
      // Bit 0 of the null-bit byte says whether a parameter follows; when it is clear the
      // Parameter slot must be exactly -1, not any offset.
      if ((mem.get(PacketIO.PROTO_BYTE, offset + 0) & 1) != 0) {
         requireSlot(mem, offset + 10, off - varBase, "Parameter");
         parameterValue = UIDataValue.toObject(mem, off, walkCursor);
         off = walkCursor.position;
      } else {
         requireSlot(mem, offset + 10, -1, "Parameter");
      }

      // The kind is read from byte 1 only after every variable field has been validated.
      InvokeServersideUICommand result = new InvokeServersideUICommand(
         UISurfaceKind.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 1)), idValue, commandIdValue, parameterValue
      );
      // Only a caller-supplied cursor is advanced; with no cursor the end position is simply
      // dropped.
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      // Bit 0 is set only when a parameter is present, which is the bit toObject tests before
      // reading one.
      mem.set(PacketIO.PROTO_BYTE, offset + 0, (byte)(this.parameter != null ? 1 : 0));
      mem.set(PacketIO.PROTO_BYTE, offset + 1, (byte)this.kind.getValue());
      int varOffset = offset + 14;
      // Slots store offsets relative to the variable block at offset+14, so Id's is always 0 and
      // each later slot is the running byte total. For example, an id whose encoding takes 4 bytes
      // puts the CommandId slot at 4. toObject compares against exactly these values.
      mem.set(PacketIO.PROTO_INT, offset + 2, varOffset - offset - 14);
      varOffset += PacketIO.writeVarString(mem, varOffset, this.id, 128);
      mem.set(PacketIO.PROTO_INT, offset + 6, varOffset - offset - 14);
      varOffset += PacketIO.writeVarString(mem, varOffset, this.commandId, 128);
      if (this.parameter != null) {
         mem.set(PacketIO.PROTO_INT, offset + 10, varOffset - offset - 14);
         // The parameter goes out with its type id in front, and computeSize counts it with
         // computeSizeWithTypeId so the two stay equal.
         varOffset += this.parameter.serializeWithTypeId(mem, varOffset);
      } else {
         mem.set(PacketIO.PROTO_INT, offset + 10, -1);
      }

      // Returns the bytes written from offset, header included, which equals computeSize for the
      // same object.
      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      // Mirrors serialize: the 14-byte header plus each string's prefixed size, plus the parameter
      // only when present. A buffer sized from this must hold exactly what serialize writes.
      int size = 14 + PacketIO.stringSize(this.id) + PacketIO.stringSize(this.commandId);
      if (this.parameter != null) {
         size += this.parameter.computeSizeWithTypeId();
      }

      return size;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof InvokeServersideUICommand other)) {
         return false;
      } else {
         // The kind is an enum and compared by identity; the parameter may be null, hence
         // Objects.equals.
         return this.kind == other.kind
            && this.id.equals(other.id)
            && this.commandId.equals(other.commandId)
            && Objects.equals(this.parameter, other.parameter);
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.kind, this.id, this.commandId, this.parameter);
   }
}
