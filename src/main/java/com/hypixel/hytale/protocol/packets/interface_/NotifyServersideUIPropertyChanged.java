/*
 * Encodes and decodes a client-to-server packet reporting that a property on a page or HUD surface
 * changed. It carries the surface kind, three strings and an optional value. The wire form is an
 * 18-byte fixed header followed by the variable data in slot order. The header holds a null-bit
 * byte, the kind byte and four int slots, each giving a variable field's offset from the end of
 * the header. serialize writes that layout and computeSize predicts its length. toObject rebuilds
 * an instance, rejecting slot offsets that differ from the ones serialize writes, while the static
 * getters read single fields straight from a buffer without decoding the rest.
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

/** Notify the server that the client changed a server-bound UI property. */
public class NotifyServersideUIPropertyChanged implements Packet, ToServerPacket {
    public static final int PACKET_ID = 206;
    public static final boolean IS_COMPRESSED = false;
    public static final int NULLABLE_BIT_FIELD_SIZE = 1;
    public static final int FIXED_BLOCK_SIZE = 2;
    public static final int VARIABLE_FIELD_COUNT = 4;
    /**
     * 18 is 1 null-bit byte plus 1 kind byte plus 4 slots of 4 bytes each, so the variable data
     * always starts 18 bytes after the packet offset.
     */
    public static final int VARIABLE_BLOCK_START = 18;
    public static final int MAX_SIZE = 1677721600;

    @Override
    public int getId() {
        return 206;
    }

    @Override
    public NetworkChannel getChannel() {
        return NetworkChannel.Default;
    }

    /**
     * Sent as a single byte at offset 1 and decoded through UISurfaceKind.fromValue.
     */
    @Nonnull
    public UISurfaceKind kind = UISurfaceKind.Page;
    @Nonnull
    public String id = "";
    @Nonnull
    public String propertyName = "";
    @Nonnull
    public String context = "";
    /**
     * A null value is encoded by leaving bit 0 of the first byte clear and writing -1 into its
     * slot at offset 14.
     */
    @Nullable
    public UIDataValue newValue;

    public NotifyServersideUIPropertyChanged() {
    }

    public NotifyServersideUIPropertyChanged(@Nonnull UISurfaceKind kind, @Nonnull String id, @Nonnull String propertyName, @Nonnull String context, @Nullable UIDataValue newValue) {
        this.kind = kind;
        this.id = id;
        this.propertyName = propertyName;
        this.context = context;
        this.newValue = newValue;
    }

    /**
     * Copies field references only, so the copy and the original share the same newValue object.
     */
    public NotifyServersideUIPropertyChanged(@Nonnull NotifyServersideUIPropertyChanged other) {
        this.kind = other.kind;
        this.id = other.id;
        this.propertyName = other.propertyName;
        this.context = other.context;
        this.newValue = other.newValue;
    }

    /**
     * Only checks that the 18-byte header fits. The sum is done in long so an offset near
     * Integer.MAX_VALUE cannot wrap, and the reported size is clamped to fit an int.
     */
    public static void requireBounds(MemorySegment mem, int offset) {
        if (offset < 0) {
            throw ProtocolException.invalidOffset("NotifyServersideUIPropertyChanged", offset, (int)mem.byteSize());
        } else {
            long needed = offset + 18L;
            if (needed > mem.byteSize()) {
                throw ProtocolException.bufferTooSmall("NotifyServersideUIPropertyChanged", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
            }
        }
    }

    public static UISurfaceKind getKind(MemorySegment mem) {
        return getKind(mem, 0);
    }

    /**
     * Reads the kind byte directly without calling requireBounds; a byte outside the enum's range
     * makes fromValue throw.
     */
    public static UISurfaceKind getKind(MemorySegment mem, int offset) {
        return UISurfaceKind.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 1));
    }

    public static String getId(MemorySegment mem) {
        return getId(mem, 0);
    }

    /**
     * Resolves the field through its slot and reads a string capped by the 128 limit argument.
     * Unlike toObject, it does not require the slot to be canonical, so it follows whatever
     * in-range offset the slot holds.
     */
    public static String getId(MemorySegment mem, int offset) {
        return PacketIO.readVarString("Id", mem, offset + getValidatedOffset(mem, offset, 2, 18, "Id"), 128);
    }

    public static String getPropertyName(MemorySegment mem) {
        return getPropertyName(mem, 0);
    }

    public static String getPropertyName(MemorySegment mem, int offset) {
        return PacketIO.readVarString("PropertyName", mem, offset + getValidatedOffset(mem, offset, 6, 18, "PropertyName"), 128);
    }

    public static String getContext(MemorySegment mem) {
        return getContext(mem, 0);
    }

    public static String getContext(MemorySegment mem, int offset) {
        return PacketIO.readVarString("Context", mem, offset + getValidatedOffset(mem, offset, 10, 18, "Context"), 128);
    }

    @Nullable
    public static UIDataValue getNewValue(MemorySegment mem) {
        return getNewValue(mem, 0);
    }

    /**
     * Returns null as soon as bit 0 of the null-bit byte is clear, without reading the slot at
     * offset 14.
     */
    @Nullable
    public static UIDataValue getNewValue(MemorySegment mem, int offset) {
        return hasNewValue(mem, offset) ? UIDataValue.toObject(mem, offset + getValidatedOffset(mem, offset, 14, 18, "NewValue")) : null;
    }

    public static boolean hasNewValue(MemorySegment mem, int offset) {
        byte nullBits = mem.get(PacketIO.PROTO_BYTE, offset + 0);
        return (nullBits & 1) != 0;
    }

    /**
     * Reads the int slot at base + slotPosition and accepts it only if it lies between 0 and the
     * bytes left after the header. It returns a position relative to base: with base 0 and a slot
     * of 5 it returns 23, the field's start byte. A slot pointing exactly at the buffer end still
     * passes.
     */
    private static int getValidatedOffset(MemorySegment buffer, int base, int slotPosition, int varBlockStart, String fieldName) {
        int offset = buffer.get(PacketIO.PROTO_INT, base + slotPosition);
        if (offset >= 0 && offset <= buffer.byteSize() - base - varBlockStart) {
            return varBlockStart + offset;
        } else {
            throw ProtocolException.invalidOffset(fieldName, offset, (int)buffer.byteSize());
        }
    }

    /**
     * slotPosition here is absolute, with the caller already adding the packet offset. Any slot
     * value other than the expected running position is reported as a non-canonical layout.
     */
    private static void requireSlot(MemorySegment mem, int slotPosition, int expected, String fieldName) {
        int slot = mem.get(PacketIO.PROTO_INT, slotPosition);
        if (slot != expected) {
            throw ProtocolException.nonCanonicalLayout(fieldName, slot, expected);
        }
    }

    public static NotifyServersideUIPropertyChanged toObject(MemorySegment mem) {
        return toObject(mem, 0, null);
    }

    public static NotifyServersideUIPropertyChanged toObject(MemorySegment mem, int offset) {
        return toObject(mem, offset, null);
    }

    /**
     * Walks the variable fields in order, keeping varPos as the running distance from the header
     * end. Before reading each field it requires that field's slot to equal varPos, so a packet
     * decodes only if its slots match the layout serialize produces.
     */
    public static NotifyServersideUIPropertyChanged toObject(MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
        requireBounds(mem, offset);
        int varBase = offset + 18;
        int varPos = 0;
        // A caller's cursor is reused so the nested UIDataValue decode advances it; otherwise a
        // private cursor is used only to learn where that value ended.
        ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
        requireSlot(mem, offset + 2, varPos, "Id");
        int idOffset = varBase + varPos;
        long idPacked = VarInt.getWithLength(mem, idOffset);
        String readId = PacketIO.readVarString("Id", mem, idOffset, 0, 128, idPacked);
        // The low 32 bits of the packed VarInt are the string's byte length and the high 32 bits
        // the prefix's length. A 3-byte id with a 1-byte prefix moves varPos by 4, so the
        // PropertyName slot must read 4.
        varPos += (int)idPacked + (int)(idPacked >>> 32);
        requireSlot(mem, offset + 6, varPos, "PropertyName");
        int propertyNameOffset = varBase + varPos;
        long propertyNamePacked = VarInt.getWithLength(mem, propertyNameOffset);
        String readPropertyName = PacketIO.readVarString("PropertyName", mem, propertyNameOffset, 0, 128, propertyNamePacked);
        varPos += (int)propertyNamePacked + (int)(propertyNamePacked >>> 32);
        requireSlot(mem, offset + 10, varPos, "Context");
        int contextOffset = varBase + varPos;
        long contextPacked = VarInt.getWithLength(mem, contextOffset);
        String readContext = PacketIO.readVarString("Context", mem, contextOffset, 0, 128, contextPacked);
        varPos += (int)contextPacked + (int)(contextPacked >>> 32);
        UIDataValue readNewValue = null;
        if (hasNewValue(mem, offset)) {
            requireSlot(mem, offset + 14, varPos, "NewValue");
            readNewValue = UIDataValue.toObject(mem, varBase + varPos, walkCursor);
            // The value's length is only known after decoding it, so varPos is taken from where
            // UIDataValue.toObject left the cursor.
            varPos = walkCursor.position - varBase;
        } else {
            // When the null bit is clear, the NewValue slot must hold -1, the marker serialize
            // writes for an absent value.
            requireSlot(mem, offset + 14, -1, "NewValue");
        }

        NotifyServersideUIPropertyChanged result = new NotifyServersideUIPropertyChanged(UISurfaceKind.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 1)), readId, readPropertyName, readContext, readNewValue);
        // Leaves the caller's cursor just past the last variable field so consecutive structures
        // can be read one after another.
        if (cursor != null) {
            cursor.position = varBase + varPos;
        }

        return result;
    }

    @Override
    public int serialize(@Nonnull MemorySegment mem, int offset) {
        // Each slot is written just before its field as the distance from the header end, so the
        // Id slot is always 0. No capacity check is made; the buffer must hold at least
        // computeSize() bytes from offset. The return value is the total bytes written.
        byte nullBits = 0;
        if (this.newValue != null) {
            nullBits |= 1;
        }

        mem.set(PacketIO.PROTO_BYTE, offset + 0, nullBits);
        mem.set(PacketIO.PROTO_BYTE, offset + 1, (byte)this.kind.getValue());
        int varOffset = offset + 18;
        mem.set(PacketIO.PROTO_INT, offset + 2, varOffset - offset - 18);
        varOffset += PacketIO.writeVarString(mem, varOffset, this.id, 128);
        mem.set(PacketIO.PROTO_INT, offset + 6, varOffset - offset - 18);
        varOffset += PacketIO.writeVarString(mem, varOffset, this.propertyName, 128);
        mem.set(PacketIO.PROTO_INT, offset + 10, varOffset - offset - 18);
        varOffset += PacketIO.writeVarString(mem, varOffset, this.context, 128);
        if (this.newValue != null) {
            mem.set(PacketIO.PROTO_INT, offset + 14, varOffset - offset - 18);
            // Written together with its type id, which computeSize accounts for through
            // computeSizeWithTypeId.
            varOffset += this.newValue.serializeWithTypeId(mem, varOffset);
        } else {
            mem.set(PacketIO.PROTO_INT, offset + 14, -1);
        }

        return varOffset - offset;
    }

    @Override
    public int computeSize() {
        // Mirrors serialize: the 18-byte header, each string's encoded size, and the value with
        // its type id. An absent value adds nothing because its -1 marker lives in the header.
        int size = 18;
        size += PacketIO.stringSize(this.id);
        size += PacketIO.stringSize(this.propertyName);
        size += PacketIO.stringSize(this.context);
        if (this.newValue != null) {
            size += this.newValue.computeSizeWithTypeId();
        }

        return size;
    }

    @Override
    public NotifyServersideUIPropertyChanged clone() {
        // Shallow copy, same as the copy constructor: newValue is shared rather than duplicated.
        NotifyServersideUIPropertyChanged copy = new NotifyServersideUIPropertyChanged();
        copy.kind = this.kind;
        copy.id = this.id;
        copy.propertyName = this.propertyName;
        copy.context = this.context;
        copy.newValue = this.newValue;
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof NotifyServersideUIPropertyChanged)) {
            return false;
        } else {
            NotifyServersideUIPropertyChanged other = (NotifyServersideUIPropertyChanged)obj;
            // Compares all five fields, delegating newValue to its own equals, and hashCode hashes
            // the same five fields so the two stay consistent.
            return Objects.equals(this.kind, other.kind)
                && Objects.equals(this.id, other.id)
                && Objects.equals(this.propertyName, other.propertyName)
                && Objects.equals(this.context, other.context)
                && Objects.equals(this.newValue, other.newValue);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.kind, this.id, this.propertyName, this.context, this.newValue);
    }
}
