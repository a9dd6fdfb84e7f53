/*
 * Encodes and decodes the server-to-client packet that opens a page from an id, an optional XAML
 * path, a lifetime byte and a data context object. The 14-byte header holds a null-bit byte, the
 * lifetime byte and three int offset slots. After it come Id, then XamlFilePath when present, then
 * DataContext, back to back in that order. toObject insists each slot equal where the previous
 * field ended, or -1 for an absent path. serialize, computeSize and toObject must therefore keep
 * the same field order and string limits. A supplied ReadCursor ends just past the packet.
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
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Opens a serverside UI page on the client, in place of any page open before: its id, the XAML it
 * loads (none for a page the client knows by id), its lifetime and its data context.
 */
public class OpenServersideUIPage implements Packet, ToClientPacket {
   public static final int PACKET_ID = 320;
   public static final boolean IS_COMPRESSED = false;
   public static final int NULLABLE_BIT_FIELD_SIZE = 1;
   /**
    * Byte 0 holds the null bits and byte 1 the lifetime; the offset slots of Id, XamlFilePath and
    * DataContext sit at 2, 6 and 10.
    */
   public static final int FIXED_BLOCK_SIZE = 2;
   public static final int VARIABLE_FIELD_COUNT = 3;
   public static final int VARIABLE_BLOCK_START = 14;
   public static final int MAX_SIZE = 1677721600;
   @Nonnull
   public String id = "";
   @Nullable
   public String xamlFilePath;
   @Nonnull
   public ServersidePageLifetime lifetime = ServersidePageLifetime.CanDismiss;
   @Nonnull
   public UIObjectDataValue dataContext = new UIObjectDataValue();

   @Override
   public int getId() {
      return PACKET_ID;
   }

   @Nonnull
   @Override
   public NetworkChannel getChannel() {
      return NetworkChannel.Default;
   }

   public OpenServersideUIPage() {
   }

   public OpenServersideUIPage(
      @Nonnull String id, @Nullable String xamlFilePath, @Nonnull ServersidePageLifetime lifetime, @Nonnull UIObjectDataValue dataContext
   ) {
      this.id = id;
      this.xamlFilePath = xamlFilePath;
      this.lifetime = lifetime;
      this.dataContext = dataContext;
   }

   /**
    * Only the 14-byte header has to fit here; the variable fields are checked as they are read.
    * The long sum avoids int wrap for large offsets, and the size in the error is clamped to
    * Integer.MAX_VALUE.
    */
   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("OpenServersideUIPage", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 14L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("OpenServersideUIPage", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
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
   public static OpenServersideUIPage toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static OpenServersideUIPage toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static OpenServersideUIPage toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 14;
      int off = varBase;
      // Without a caller cursor a private one is used, since UIObjectDataValue.toObject hands back
      // the data context's end only through cursor.position.
      ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
      requireSlot(mem, offset + 2, off - varBase, "Id");
      long idPacked = VarInt.getWithLength(mem, off);
      String idValue = PacketIO.readVarString("Id", mem, off, 0, 128, idPacked);
      // The low half of the packed value is the string's byte length and the high half the length
      // prefix's own size, and off moves past both. A 10-byte id with a 1-byte prefix takes off
      // from 0 to 11 relative to the block, which is the value the next present slot must then
      // hold.
      off += (int)idPacked + (int)(idPacked >>> 32);
      String xamlFilePathValue = null;
      // Bit 0 marks a present XAML path, whose string may run to 4096000 bytes against the
      // 128-byte cap on Id. When the path is absent its slot must be exactly -1, and the data
      // context's slot then equals the end of Id.
      if ((mem.get(PacketIO.PROTO_BYTE, offset + 0) & 1) != 0) {
         requireSlot(mem, offset + 6, off - varBase, "XamlFilePath");
         long xamlPacked = VarInt.getWithLength(mem, off);
         xamlFilePathValue = PacketIO.readVarString("XamlFilePath", mem, off, 0, 4096000, xamlPacked);
         off += (int)xamlPacked + (int)(xamlPacked >>> 32);
      } else {
         requireSlot(mem, offset + 6, -1, "XamlFilePath");
      }

      // The data context is always present, so no null bit guards it and its slot must equal the
      // current end.
      requireSlot(mem, offset + 10, off - varBase, "DataContext");
      UIObjectDataValue dataContextValue = UIObjectDataValue.toObject(mem, off, walkCursor);
      // The cursor's position now marks the end of the data context and so the end of the whole
      // packet.
      off = walkCursor.position;
      OpenServersideUIPage result = new OpenServersideUIPage(
         idValue, xamlFilePathValue, ServersidePageLifetime.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 1)), dataContextValue
      );
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      // Bit 0 tracks only xamlFilePath; id and dataContext are non-null fields and have no bit.
      mem.set(PacketIO.PROTO_BYTE, offset + 0, (byte)(this.xamlFilePath != null ? 1 : 0));
      mem.set(PacketIO.PROTO_BYTE, offset + 1, (byte)this.lifetime.getValue());
      int varOffset = offset + 14;
      // Slots hold offsets relative to the variable block at offset+14, so Id's is always 0.
      mem.set(PacketIO.PROTO_INT, offset + 2, varOffset - offset - 14);
      varOffset += PacketIO.writeVarString(mem, varOffset, this.id, 128);
      if (this.xamlFilePath != null) {
         mem.set(PacketIO.PROTO_INT, offset + 6, varOffset - offset - 14);
         varOffset += PacketIO.writeVarString(mem, varOffset, this.xamlFilePath, 4096000);
      } else {
         mem.set(PacketIO.PROTO_INT, offset + 6, -1);
      }

      mem.set(PacketIO.PROTO_INT, offset + 10, varOffset - offset - 14);
      // The data context is written with plain serialize and no type id, and computeSize likewise
      // adds its plain computeSize.
      varOffset += this.dataContext.serialize(mem, varOffset);
      // Returns the bytes written from offset, header included, which equals computeSize for the
      // same object.
      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      // Mirrors serialize: the header, id and data context always, and the XAML string only when
      // present.
      int size = 14 + PacketIO.stringSize(this.id) + this.dataContext.computeSize();
      if (this.xamlFilePath != null) {
         size += PacketIO.stringSize(this.xamlFilePath);
      }

      return size;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof OpenServersideUIPage other)) {
         return false;
      } else {
         // Only xamlFilePath may be null, hence Objects.equals for it alone.
         return this.id.equals(other.id)
            && Objects.equals(this.xamlFilePath, other.xamlFilePath)
            && this.lifetime == other.lifetime
            && this.dataContext.equals(other.dataContext);
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.id, this.xamlFilePath, this.lifetime, this.dataContext);
   }
}
