/*
 * Carries a chat-type byte and a formatted message from server to client. The wire form is the
 * type at byte 0 followed directly by the FormattedMessage's own encoding, with no offset slots or
 * null bits. The packet's length is therefore known only by decoding the message, so toObject
 * relies on the cursor FormattedMessage.toObject advances to find the end.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.protocol.NetworkChannel;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/** Sent when the server sends a formatted message */
public class ServerMessage implements Packet, ToClientPacket {
    public static final int PACKET_ID = 210;
    public static final boolean IS_COMPRESSED = false;
    public static final int NULLABLE_BIT_FIELD_SIZE = 0;
    public static final int FIXED_BLOCK_SIZE = 1;
    public static final int VARIABLE_FIELD_COUNT = 1;
    /**
     * The message starts immediately after the one-byte chat type.
     */
    public static final int VARIABLE_BLOCK_START = 1;
    public static final int MAX_SIZE = 1677721600;

    @Override
    public int getId() {
        return 210;
    }

    @Override
    public NetworkChannel getChannel() {
        return NetworkChannel.Default;
    }

    @Nonnull
    public ChatType type = ChatType.Chat;
    @Nonnull
    public FormattedMessage message = new FormattedMessage();

    public ServerMessage() {
    }

    public ServerMessage(@Nonnull ChatType type, @Nonnull FormattedMessage message) {
        this.type = type;
        this.message = message;
    }

    /**
     * Shares the message object with the other instance, whereas clone copies it.
     */
    public ServerMessage(@Nonnull ServerMessage other) {
        this.type = other.type;
        this.message = other.message;
    }

    /**
     * Only the type byte is checked here; reading the message within bounds is left to
     * FormattedMessage.
     */
    public static void requireBounds(MemorySegment mem, int offset) {
        if (offset < 0) {
            throw ProtocolException.invalidOffset("ServerMessage", offset, (int)mem.byteSize());
        } else {
            long needed = offset + 1L;
            if (needed > mem.byteSize()) {
                throw ProtocolException.bufferTooSmall("ServerMessage", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
            }
        }
    }

    public static ChatType getType(MemorySegment mem) {
        return getType(mem, 0);
    }

    public static ChatType getType(MemorySegment mem, int offset) {
        return ChatType.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 0));
    }

    public static FormattedMessage getMessage(MemorySegment mem) {
        return getMessage(mem, 0);
    }

    /**
     * Decodes without a cursor, so the caller does not learn where the message ended.
     */
    public static FormattedMessage getMessage(MemorySegment mem, int offset) {
        return FormattedMessage.toObject(mem, offset + 1);
    }

    public static ServerMessage toObject(MemorySegment mem) {
        return toObject(mem, 0, null);
    }

    public static ServerMessage toObject(MemorySegment mem, int offset) {
        return toObject(mem, offset, null);
    }

    public static ServerMessage toObject(MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
        requireBounds(mem, offset);
        int varBase = offset + 1;
        int varPos = 0;
        ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
        FormattedMessage readMessage = FormattedMessage.toObject(mem, varBase + varPos, walkCursor);
        // The message's encoded length comes from how far FormattedMessage.toObject moved the
        // cursor.
        varPos = walkCursor.position - varBase;
        ServerMessage result = new ServerMessage(ChatType.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 0)), readMessage);
        if (cursor != null) {
            cursor.position = varBase + varPos;
        }

        return result;
    }

    @Override
    public int serialize(@Nonnull MemorySegment mem, int offset) {
        mem.set(PacketIO.PROTO_BYTE, offset + 0, (byte)this.type.getValue());
        int varOffset = offset + 1;
        // Returns 1 for the type byte plus however many bytes the message wrote, matching
        // computeSize.
        varOffset += this.message.serialize(mem, varOffset);
        return varOffset - offset;
    }

    @Override
    public int computeSize() {
        int size = 1;
        size += this.message.computeSize();
        return size;
    }

    @Override
    public ServerMessage clone() {
        ServerMessage copy = new ServerMessage();
        copy.type = this.type;
        // The message is cloned, so editing the copy's message does not change the original's.
        copy.message = this.message.clone();
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof ServerMessage)) {
            return false;
        } else {
            ServerMessage other = (ServerMessage)obj;
            return Objects.equals(this.type, other.type) && Objects.equals(this.message, other.message);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.type, this.message);
    }
}
