/*
 * Encodes and decodes a server-to-client packet whose only content is a list of file path strings.
 * The wire form has no fixed header: a VarInt element count followed by each path as a
 * length-prefixed string. serialize and computeSize produce and measure that form. toObject and
 * getFilePaths parse it with the same checks, rejecting more than 256 entries or a count the
 * remaining bytes cannot hold. toObject also reports, through an optional cursor, where the list
 * ended.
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

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Sends the client a list of server-side global resource file paths. */
public class RegisterServersideGlobalResources implements Packet, ToClientPacket {
    public static final int PACKET_ID = 237;
    public static final boolean IS_COMPRESSED = false;
    public static final int NULLABLE_BIT_FIELD_SIZE = 0;
    public static final int FIXED_BLOCK_SIZE = 0;
    public static final int VARIABLE_FIELD_COUNT = 1;
    /**
     * Both fixed block size and variable block start are zero because the element count begins at
     * the packet's first byte.
     */
    public static final int VARIABLE_BLOCK_START = 0;
    public static final int MAX_SIZE = 1677721600;

    @Override
    public int getId() {
        return 237;
    }

    @Override
    public NetworkChannel getChannel() {
        return NetworkChannel.Default;
    }

    @Nonnull
    public String[] filePaths = new String[0];

    public RegisterServersideGlobalResources() {
    }

    /**
     * Keeps the caller's array itself, so later changes to that array show up in this packet.
     */
    public RegisterServersideGlobalResources(@Nonnull String[] filePaths) {
        this.filePaths = filePaths;
    }

    public RegisterServersideGlobalResources(@Nonnull RegisterServersideGlobalResources other) {
        this.filePaths = other.filePaths;
    }

    /**
     * With no fixed block, this only rejects a negative offset or one past the end of the buffer;
     * an offset equal to the buffer size passes.
     */
    public static void requireBounds(MemorySegment mem, int offset) {
        if (offset < 0) {
            throw ProtocolException.invalidOffset("RegisterServersideGlobalResources", offset, (int)mem.byteSize());
        } else {
            long needed = offset + 0L;
            if (needed > mem.byteSize()) {
                throw ProtocolException.bufferTooSmall("RegisterServersideGlobalResources", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
            }
        }
    }

    public static String[] getFilePaths(MemorySegment mem) {
        return getFilePaths(mem, 0);
    }

    /**
     * Parses the whole list on each call, since no slot points at individual paths.
     */
    public static String[] getFilePaths(MemorySegment mem, int offset) {
        int off = offset + 0;
        long packed = VarInt.getWithLength(mem, off);
        // -1 is what VarInt.getWithLength returns here when no valid VarInt can be read at off.
        if (packed == -1L) {
            throw ProtocolException.invalidVarInt("FilePaths");
        } else {
            int len = (int)packed;
            if (len > 256) {
                throw ProtocolException.arrayTooLong("FilePaths", len, 256);
            } else {
                int lenOffset = (int)(packed >>> 32);
                // Each element needs at least one prefix byte, so a count larger than the
                // remaining bytes is refused before the array is allocated. For example, a count
                // of 200 with a 1-byte prefix at offset 0 in a 50-byte buffer gives 201 > 50 and
                // throws.
                if (off + lenOffset + len > mem.byteSize()) {
                    throw ProtocolException.bufferTooSmall("FilePaths", Math.min(off + lenOffset + len, Integer.MAX_VALUE), (int)mem.byteSize());
                } else {
                    off += lenOffset;
                    String[] data = new String[len];

                    for (int i = 0; i < len; i++) {
                        long elemPacked = VarInt.getWithLength(mem, off);
                        // Each path is read with the 4096000 limit argument passed to
                        // readVarString.
                        data[i] = PacketIO.readVarString("FilePaths", mem, off, 0, 4096000, elemPacked);
                        // Advances past this element's length prefix plus its string bytes,
                        // landing on the next element's prefix.
                        off += (int)elemPacked + (int)(elemPacked >>> 32);
                    }

                    return data;
                }
            }
        }
    }

    public static RegisterServersideGlobalResources toObject(MemorySegment mem) {
        return toObject(mem, 0, null);
    }

    public static RegisterServersideGlobalResources toObject(MemorySegment mem, int offset) {
        return toObject(mem, offset, null);
    }

    /**
     * Repeats the getFilePaths parse with the same limits and also moves the caller's cursor to
     * the byte after the last path.
     */
    public static RegisterServersideGlobalResources toObject(MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
        requireBounds(mem, offset);
        int varBase = offset + 0;
        int varPos = 0;
        int off = varBase + varPos;
        long packed = VarInt.getWithLength(mem, off);
        if (packed == -1L) {
            throw ProtocolException.invalidVarInt("FilePaths");
        } else {
            int len = (int)packed;
            if (len > 256) {
                throw ProtocolException.arrayTooLong("FilePaths", len, 256);
            } else {
                int lenOffset = (int)(packed >>> 32);
                if (off + lenOffset + len > mem.byteSize()) {
                    throw ProtocolException.bufferTooSmall("FilePaths", Math.min(off + lenOffset + len, Integer.MAX_VALUE), (int)mem.byteSize());
                } else {
                    off += lenOffset;
                    String[] paths = new String[len];

                    for (int i = 0; i < len; i++) {
                        long elemPacked = VarInt.getWithLength(mem, off);
                        paths[i] = PacketIO.readVarString("FilePaths", mem, off, 0, 4096000, elemPacked);
                        off += (int)elemPacked + (int)(elemPacked >>> 32);
                    }

                    // varPos becomes the total bytes consumed, from the count prefix through the
                    // last path.
                    varPos = off - varBase;
                    RegisterServersideGlobalResources result = new RegisterServersideGlobalResources(paths);
                    if (cursor != null) {
                        cursor.position = varBase + varPos;
                    }

                    return result;
                }
            }
        }
    }

    @Override
    public int serialize(@Nonnull MemorySegment mem, int offset) {
        int varOffset = offset + 0;
        // The 256-entry limit is checked before anything is written, so an oversized list leaves
        // the buffer untouched.
        if (this.filePaths.length > 256) {
            throw ProtocolException.arrayTooLong("FilePaths", this.filePaths.length, 256);
        } else {
            varOffset += VarInt.set(mem, varOffset, this.filePaths.length);
            int filePathsValueOffset = 0;

            for (int i = 0; i < this.filePaths.length; i++) {
                // filePathsValueOffset accumulates the string bytes written after the count, so
                // each path starts where the previous one ended.
                filePathsValueOffset += PacketIO.writeVarString(mem, varOffset + filePathsValueOffset, this.filePaths[i], 4096000);
            }

            varOffset += filePathsValueOffset;
            return varOffset - offset;
        }
    }

    @Override
    public int computeSize() {
        // Matches serialize: the VarInt size of the count plus each path's encoded size. An empty
        // array costs only VarInt.size(0).
        int size = 0;
        int filePathsSize = 0;

        for (String elem : this.filePaths) {
            filePathsSize += PacketIO.stringSize(elem);
        }

        size += VarInt.size(this.filePaths.length) + filePathsSize;
        return size;
    }

    @Override
    public RegisterServersideGlobalResources clone() {
        RegisterServersideGlobalResources copy = new RegisterServersideGlobalResources();
        // The array is copied, so replacing elements in the clone leaves the original untouched.
        // The copy constructor, by contrast, shares the array.
        copy.filePaths = Arrays.copyOf(this.filePaths, this.filePaths.length);
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof RegisterServersideGlobalResources)) {
            return false;
        } else {
            RegisterServersideGlobalResources other = (RegisterServersideGlobalResources)obj;
            // Equality is by element contents and order rather than array identity.
            return Arrays.equals(this.filePaths, other.filePaths);
        }
    }

    @Override
    public int hashCode() {
        // Equals 31 + Arrays.hashCode(filePaths), so packets with equal contents hash the same,
        // consistent with equals.
        int result = 1;
        return 31 * result + Arrays.hashCode(this.filePaths);
    }
}
