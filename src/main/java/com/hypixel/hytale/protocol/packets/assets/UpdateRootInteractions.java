/*
 * Reads and writes a to-client packet that carries an update type plus an optional map from
 * integer keys to RootInteraction values. The wire layout is a one-byte null-bit field, then a
 * one-byte type, then, if bit 0 is set, a VarInt entry count followed by each entry as a 4-byte
 * int key and the value's own encoding. serialize and computeSize produce that layout, toObject
 * decodes the whole packet, and getType, hasInteractions and getInteractions read single fields
 * straight from a MemorySegment without building the packet. clone, equals and hashCode work on
 * the type and the map contents.
 */
package com.hypixel.hytale.protocol.packets.assets;

import com.hypixel.hytale.protocol.NetworkChannel;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.RootInteraction;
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

public class UpdateRootInteractions implements Packet, ToClientPacket {
    /**
     * getId returns the same literal, so the two must be changed together.
     */
    public static final int PACKET_ID = 67;
    public static final boolean IS_COMPRESSED = true;
    public static final int NULLABLE_BIT_FIELD_SIZE = 1;
    /**
     * Byte 0 holds the null bits and byte 1 holds the update type; the map, when present, starts
     * right after them at VARIABLE_BLOCK_START.
     */
    public static final int FIXED_BLOCK_SIZE = 2;
    public static final int VARIABLE_FIELD_COUNT = 1;
    public static final int VARIABLE_BLOCK_START = 2;
    public static final int MAX_SIZE = 1677721600;

    @Override
    public int getId() {
        return 67;
    }

    @Override
    public NetworkChannel getChannel() {
        return NetworkChannel.Default;
    }

    @Nonnull
    public UpdateType type = UpdateType.Init;
    @Nullable
    public Map<Integer, RootInteraction> interactions;

    public UpdateRootInteractions() {
    }

    public UpdateRootInteractions(@Nonnull UpdateType type, @Nullable Map<Integer, RootInteraction> interactions) {
        this.type = type;
        this.interactions = interactions;
    }

    /**
     * Copies the map reference, not the map, so both packets see later changes to it; clone gives
     * an independent copy.
     */
    public UpdateRootInteractions(@Nonnull UpdateRootInteractions other) {
        this.type = other.type;
        this.interactions = other.interactions;
    }

    /**
     * Checks only the two-byte fixed block; the map's bytes are checked while it is read. For
     * example, offset 10 needs a segment of at least 12 bytes.
     */
    public static void requireBounds(MemorySegment mem, int offset) {
        if (offset < 0) {
            throw ProtocolException.invalidOffset("UpdateRootInteractions", offset, (int)mem.byteSize());
        } else {
            long needed = offset + 2L;
            if (needed > mem.byteSize()) {
                // needed is clamped to Integer.MAX_VALUE so the reported size fits in an int.
                throw ProtocolException.bufferTooSmall("UpdateRootInteractions", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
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
    public static Map<Integer, RootInteraction> getInteractions(MemorySegment mem) {
        return getInteractions(mem, 0);
    }

    @Nullable
    public static Map<Integer, RootInteraction> getInteractions(MemorySegment mem, int offset) {
        if (!hasInteractions(mem, offset)) {
            return null;
        } else {
            ReadCursor walkCursor = new ReadCursor();
            int off = offset + 2;
            // packed holds the decoded count in its low 32 bits and the VarInt's byte length in
            // its high 32 bits; -1 marks a malformed VarInt.
            long packed = VarInt.getWithLength(mem, off);
            if (packed == -1L) {
                throw ProtocolException.invalidVarInt("Interactions");
            } else {
                int len = (int)packed;
                if (len > 4096000) {
                    throw ProtocolException.dictionaryTooLarge("Interactions", len, 4096000);
                } else {
                    off += (int)(packed >>> 32);
                    // Lower-bound check before allocating, which assumes each entry takes at least
                    // 38 bytes. For a count of 3 with a one-byte VarInt at offset 0, off is 3, so
                    // the segment must hold at least 3 + 114 = 117 bytes.
                    if (off + len * 38L > mem.byteSize()) {
                        throw ProtocolException.bufferTooSmall("Interactions", (int)Math.min(off + len * 38L, 2147483647L), (int)mem.byteSize());
                    } else {
                        Map<Integer, RootInteraction> data = new HashMap<>(len);

                        for(int i = 0; i < len; ++i) {
                            int key = mem.get(PacketIO.PROTO_INT, off);
                            off += 4;
                            // Values have variable length; after each decode walkCursor.position
                            // is the first byte after the value, which is where the next key
                            // starts.
                            RootInteraction value = RootInteraction.toObject(mem, off, walkCursor);
                            off = walkCursor.position;
                            // A repeated key fails the whole decode instead of letting a later
                            // value silently replace an earlier one.
                            if (data.put(key, value) != null) {
                                throw ProtocolException.duplicateKey("Interactions", key);
                            }
                        }

                        return data;
                    }
                }
            }
        }
    }

    /**
     * Tests bit 0 of the null-bit byte, the same bit serialize sets when the map is non-null.
     */
    public static boolean hasInteractions(MemorySegment mem, int offset) {
        byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
        return (b & 1) != 0;
    }

    public static UpdateRootInteractions toObject(MemorySegment mem) {
        return toObject(mem, 0, null);
    }

    public static UpdateRootInteractions toObject(MemorySegment mem, int offset) {
        return toObject(mem, offset, null);
    }

    /**
     * If cursor is given, it also serves as the walk cursor for nested values and is finally left
     * at the first byte after this packet, so the caller can keep reading from there.
     */
    public static UpdateRootInteractions toObject(MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
        requireBounds(mem, offset);
        int varBase = offset + 2;
        int varPos = 0;
        ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
        Map<Integer, RootInteraction> v1 = null;
        if (hasInteractions(mem, offset)) {
            int off = varBase + varPos;
            long packed = VarInt.getWithLength(mem, off);
            if (packed == -1L) {
                throw ProtocolException.invalidVarInt("Interactions");
            }

            int len = (int)packed;
            if (len > 4096000) {
                throw ProtocolException.dictionaryTooLarge("Interactions", len, 4096000);
            }

            off += (int)(packed >>> 32);
            if (off + len * 38L > mem.byteSize()) {
                throw ProtocolException.bufferTooSmall("Interactions", (int)Math.min(off + len * 38L, 2147483647L), (int)mem.byteSize());
            }

            v1 = new HashMap<>(len);

            for(int i = 0; i < len; ++i) {
                int key = mem.get(PacketIO.PROTO_INT, off);
                off += 4;
                RootInteraction value = RootInteraction.toObject(mem, off, walkCursor);
                off = walkCursor.position;
                if (v1.put(key, value) != null) {
                    throw ProtocolException.duplicateKey("Interactions", key);
                }
            }

            // varPos becomes the number of bytes the map took, counted from varBase, so the cursor
            // can be placed after it.
            varPos = off - varBase;
        }

        UpdateRootInteractions result = new UpdateRootInteractions(UpdateType.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 1)), v1);
        if (cursor != null) {
            // With no map, varPos stays 0 and the cursor ends at offset + 2.
            cursor.position = varBase + varPos;
        }

        return result;
    }

    @Override
    public int serialize(@Nonnull MemorySegment mem, int offset) {
        byte nullBits = 0;
        if (this.interactions != null) {
            nullBits = (byte)(nullBits | 1);
        }

        mem.set(PacketIO.PROTO_BYTE, offset + 0, nullBits);
        mem.set(PacketIO.PROTO_BYTE, offset + 1, (byte)this.type.getValue());
        int varOffset = offset + 2;
        if (this.interactions != null) {
            if (this.interactions.size() > 4096000) {
                throw ProtocolException.dictionaryTooLarge("Interactions", this.interactions.size(), 4096000);
            }

            // VarInt.set returns how many bytes it wrote, which moves varOffset to the first key.
            varOffset += VarInt.set(mem, varOffset, this.interactions.size());

            for (Map.Entry<Integer, RootInteraction> e : this.interactions.entrySet()) {
                mem.set(PacketIO.PROTO_INT, varOffset, e.getKey().intValue());
                varOffset += 4;
                varOffset += e.getValue().serialize(mem, varOffset);
            }
        }

        return varOffset - offset;
    }

    @Override
    public int computeSize() {
        // Must match serialize byte for byte: 2 fixed bytes, then the count's VarInt size, then 4
        // key bytes plus the value's size for each entry.
        int size = 2;
        if (this.interactions != null) {
            int interactionsSize = 0;

            for (Map.Entry<Integer, RootInteraction> kvp : this.interactions.entrySet()) {
                interactionsSize += 4 + kvp.getValue().computeSize();
            }

            size += VarInt.size(this.interactions.size()) + interactionsSize;
        }

        return size;
    }

    @Override
    public UpdateRootInteractions clone() {
        UpdateRootInteractions copy = new UpdateRootInteractions();
        copy.type = this.type;
        if (this.interactions != null) {
            Map<Integer, RootInteraction> m = new HashMap<>();

            for (Map.Entry<Integer, RootInteraction> e : this.interactions.entrySet()) {
                m.put(e.getKey(), e.getValue().clone());
            }

            copy.interactions = m;
        }

        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof UpdateRootInteractions)) {
            return false;
        } else {
            UpdateRootInteractions other = (UpdateRootInteractions)obj;
            // Map equality compares entries by key and by the values' equals, so two separately
            // decoded packets with the same content are equal.
            return Objects.equals(this.type, other.type) && Objects.equals(this.interactions, other.interactions);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.type, this.interactions);
    }
}
