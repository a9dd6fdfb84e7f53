/*
 * Reads and writes a to-client packet that holds an update type and an optional map from integer
 * keys to Stinger values. On the wire there is a null-bit byte, a type byte and, when bit 0 is
 * set, a VarInt count followed by entries, each made of a 4-byte int key and the Stinger's own
 * encoding. serialize and computeSize must agree on that layout. toObject rebuilds the whole
 * packet, while getType, hasStingers and getStingers read one field directly from memory. clone
 * copies the map deeply.
 */
package com.hypixel.hytale.protocol.packets.assets;

import com.hypixel.hytale.protocol.NetworkChannel;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.Stinger;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.UpdateType;
import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UpdateStingers implements Packet, ToClientPacket {
    /**
     * Must stay equal to the value getId returns.
     */
    public static final int PACKET_ID = 92;
    public static final boolean IS_COMPRESSED = true;
    public static final int NULLABLE_BIT_FIELD_SIZE = 1;
    /**
     * The fixed block is the null-bit byte plus the type byte; the variable block holding the map
     * begins right after, at offset 2.
     */
    public static final int FIXED_BLOCK_SIZE = 2;
    public static final int VARIABLE_FIELD_COUNT = 1;
    public static final int VARIABLE_BLOCK_START = 2;
    public static final int MAX_SIZE = 1677721600;

    @Override
    public int getId() {
        return 92;
    }

    @Override
    public NetworkChannel getChannel() {
        return NetworkChannel.Default;
    }

    @Nonnull
    public UpdateType type = UpdateType.Init;
    @Nullable
    public Map<Integer, Stinger> stingers;

    public UpdateStingers() {
    }

    public UpdateStingers(@Nonnull UpdateType type, @Nullable Map<Integer, Stinger> stingers) {
        this.type = type;
        this.stingers = stingers;
    }

    /**
     * Shares the other packet's map instance rather than copying it; use clone when the copies
     * must change independently.
     */
    public UpdateStingers(@Nonnull UpdateStingers other) {
        this.type = other.type;
        this.stingers = other.stingers;
    }

    /**
     * Ensures only that the two fixed bytes exist at offset, and rejects negative offsets; the
     * map's bounds are checked during decoding.
     */
    public static void requireBounds(MemorySegment mem, int offset) {
        if (offset < 0) {
            throw ProtocolException.invalidOffset("UpdateStingers", offset, (int)mem.byteSize());
        } else {
            long needed = offset + 2L;
            if (needed > mem.byteSize()) {
                throw ProtocolException.bufferTooSmall("UpdateStingers", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
            }
        }
    }

    public static UpdateType getType(MemorySegment mem) {
        return getType(mem, 0);
    }

    public static UpdateType getType(MemorySegment mem, int offset) {
        return UpdateType.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 1));
    }

    @Nullable
    public static Map<Integer, Stinger> getStingers(MemorySegment mem) {
        return getStingers(mem, 0);
    }

    @Nullable
    public static Map<Integer, Stinger> getStingers(MemorySegment mem, int offset) {
        if (!hasStingers(mem, offset)) {
            return null;
        } else {
            ReadCursor walkCursor = new ReadCursor();
            int off = offset + 2;
            // The low 32 bits of packed are the count and the high 32 bits are how many bytes the
            // VarInt used; -1 means it could not be decoded.
            long packed = VarInt.getWithLength(mem, off);
            if (packed == -1L) {
                throw ProtocolException.invalidVarInt("Stingers");
            } else {
                int len = (int)packed;
                if (len > 4096000) {
                    throw ProtocolException.dictionaryTooLarge("Stingers", len, 4096000);
                } else {
                    off += (int)(packed >>> 32);
                    // Assumes at least 35 bytes per entry to reject short buffers before
                    // allocating. For example, a count of 2 read at offset 0 gives off = 3 and
                    // requires 3 + 70 = 73 bytes.
                    if (off + len * 35L > mem.byteSize()) {
                        throw ProtocolException.bufferTooSmall("Stingers", (int)Math.min(off + len * 35L, 2147483647L), (int)mem.byteSize());
                    } else {
                        Map<Integer, Stinger> data = new HashMap<>(len);

                        for(int i = 0; i < len; ++i) {
                            int key = mem.get(PacketIO.PROTO_INT, off);
                            off += 4;
                            // Stinger encodings vary in length, so the next key's position comes
                            // from walkCursor after each value is read.
                            Stinger value = Stinger.toObject(mem, off, walkCursor);
                            off = walkCursor.position;
                            // put returns the earlier value for a repeated key, which turns a
                            // duplicate into a decode error.
                            if (data.put(key, value) != null) {
                                throw ProtocolException.duplicateKey("Stingers", key);
                            }
                        }

                        return data;
                    }
                }
            }
        }
    }

    /**
     * Bit 0 of the first byte is the presence flag for the map.
     */
    public static boolean hasStingers(MemorySegment mem, int offset) {
        byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
        return (b & 1) != 0;
    }

    public static UpdateStingers toObject(MemorySegment mem) {
        return toObject(mem, 0, null);
    }

    public static UpdateStingers toObject(MemorySegment mem, int offset) {
        return toObject(mem, offset, null);
    }

    /**
     * A supplied cursor is reused for the nested Stinger reads and is then set just past this
     * packet; without one, a fresh cursor is used and nothing is reported back.
     */
    public static UpdateStingers toObject(MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
        requireBounds(mem, offset);
        int varBase = offset + 2;
        int varPos = 0;
        ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
        Map<Integer, Stinger> v1 = null;
        if (hasStingers(mem, offset)) {
            int off = varBase + varPos;
            long packed = VarInt.getWithLength(mem, off);
            if (packed == -1L) {
                throw ProtocolException.invalidVarInt("Stingers");
            }

            int len = (int)packed;
            if (len > 4096000) {
                throw ProtocolException.dictionaryTooLarge("Stingers", len, 4096000);
            }

            off += (int)(packed >>> 32);
            if (off + len * 35L > mem.byteSize()) {
                throw ProtocolException.bufferTooSmall("Stingers", (int)Math.min(off + len * 35L, 2147483647L), (int)mem.byteSize());
            }

            v1 = new HashMap<>(len);

            for(int i = 0; i < len; ++i) {
                int key = mem.get(PacketIO.PROTO_INT, off);
                off += 4;
                Stinger value = Stinger.toObject(mem, off, walkCursor);
                off = walkCursor.position;
                if (v1.put(key, value) != null) {
                    throw ProtocolException.duplicateKey("Stingers", key);
                }
            }

            // Records how far the map extended beyond varBase so the final cursor position covers
            // it.
            varPos = off - varBase;
        }

        UpdateStingers result = new UpdateStingers(UpdateType.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 1)), v1);
        if (cursor != null) {
            // When there is no map, varPos is still 0, so the cursor lands at offset + 2.
            cursor.position = varBase + varPos;
        }

        return result;
    }

    @Override
    public int serialize(@Nonnull MemorySegment mem, int offset) {
        byte nullBits = 0;
        if (this.stingers != null) {
            nullBits = (byte)(nullBits | 1);
        }

        mem.set(PacketIO.PROTO_BYTE, offset + 0, nullBits);
        mem.set(PacketIO.PROTO_BYTE, offset + 1, (byte)this.type.getValue());
        int varOffset = offset + 2;
        if (this.stingers != null) {
            if (this.stingers.size() > 4096000) {
                throw ProtocolException.dictionaryTooLarge("Stingers", this.stingers.size(), 4096000);
            }

            // The returned VarInt length moves varOffset past the count to where the first key
            // goes.
            varOffset += VarInt.set(mem, varOffset, this.stingers.size());

            for (Map.Entry<Integer, Stinger> e : this.stingers.entrySet()) {
                mem.set(PacketIO.PROTO_INT, varOffset, e.getKey().intValue());
                varOffset += 4;
                varOffset += e.getValue().serialize(mem, varOffset);
            }
        }

        return varOffset - offset;
    }

    @Override
    public int computeSize() {
        // Mirrors serialize: 2 fixed bytes, plus the count VarInt, plus 4 bytes for each key and
        // each Stinger's own computed size.
        int size = 2;
        if (this.stingers != null) {
            int stingersSize = 0;

            for (Map.Entry<Integer, Stinger> kvp : this.stingers.entrySet()) {
                stingersSize += 4 + kvp.getValue().computeSize();
            }

            size += VarInt.size(this.stingers.size()) + stingersSize;
        }

        return size;
    }

    @Override
    public UpdateStingers clone() {
        UpdateStingers copy = new UpdateStingers();
        copy.type = this.type;
        if (this.stingers != null) {
            Map<Integer, Stinger> m = new HashMap<>();

            for (Map.Entry<Integer, Stinger> e : this.stingers.entrySet()) {
                m.put(e.getKey(), e.getValue().clone());
            }

            copy.stingers = m;
        }

        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof UpdateStingers)) {
            return false;
        } else {
            UpdateStingers other = (UpdateStingers)obj;
            // Compares map contents entry by entry, so equal data decoded separately gives equal
            // packets.
            return Objects.equals(this.type, other.type) && Objects.equals(this.stingers, other.stingers);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.type, this.stingers);
    }
}
