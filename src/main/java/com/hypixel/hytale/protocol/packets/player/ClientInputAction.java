/*
 * Encodes and decodes a client-to-server packet that reports one input action: a one-byte trigger
 * followed by a length-prefixed action id string. Static getters read single fields straight from
 * a MemorySegment at a given offset without building an object, while toObject checks the fixed
 * block and builds an instance. serialize and computeSize form the write path and must agree on
 * the same layout: trigger at byte 0 and string from byte 1.
 */
package com.hypixel.hytale.protocol.packets.player;

import com.hypixel.hytale.protocol.InputActionTrigger;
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

public class ClientInputAction implements Packet, ToServerPacket {
    public static final int PACKET_ID = 126;
    public static final boolean IS_COMPRESSED = false;
    public static final int NULLABLE_BIT_FIELD_SIZE = 0;
    public static final int FIXED_BLOCK_SIZE = 1;
    public static final int VARIABLE_FIELD_COUNT = 1;
    public static final int VARIABLE_BLOCK_START = 1;
    /**
     * MAX_SIZE is the fixed byte plus the largest action id the protocol allows; computeSize gives
     * the actual size of one instance.
     */
    public static final int MAX_SIZE = 518;

    @Override
    public int getId() {
        return PACKET_ID;
    }

    @Override
    public NetworkChannel getChannel() {
        return NetworkChannel.Default;
    }

    /**
     * Defaults to an empty string so a default-constructed packet still serializes; the write and
     * read paths both pass a limit of 128 for this string.
     */
    @Nonnull
    public String actionId = "";
    @Nonnull
    public InputActionTrigger trigger = InputActionTrigger.Started;

    public ClientInputAction() {
    }

    public ClientInputAction(@Nonnull String actionId, @Nonnull InputActionTrigger trigger) {
        this.actionId = actionId;
        this.trigger = trigger;
    }

    public ClientInputAction(@Nonnull ClientInputAction other) {
        this.actionId = other.actionId;
        this.trigger = other.trigger;
    }

    /**
     * Checks only the one-byte fixed block, not the string after it. The sum is taken as a long so
     * an offset near Integer.MAX_VALUE cannot wrap negative, and the reported size is clamped back
     * into int range.
     */
    public static void requireBounds(MemorySegment mem, int offset) {
        if (offset < 0) throw ProtocolException.invalidOffset("ClientInputAction", offset, (int) mem.byteSize());
        long needed = offset + 1L;
        if (needed > mem.byteSize()) throw ProtocolException.bufferTooSmall("ClientInputAction", (int) Math.min(needed, Integer.MAX_VALUE), (int) mem.byteSize());
    }

    public static String getActionId(MemorySegment mem) {
        return getActionId(mem, 0);
    }

    public static String getActionId(MemorySegment mem, int offset) {
        // The string starts one byte after offset, right after the trigger byte.
        return PacketIO.readVarString("ActionId", mem, offset + 1, 128);
    }

    public static InputActionTrigger getTrigger(MemorySegment mem) {
        return getTrigger(mem, 0);
    }

    public static InputActionTrigger getTrigger(MemorySegment mem, int offset) {
        // The trigger byte sits at offset itself, ahead of the string.
        return InputActionTrigger.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 0));
    }

    public static ClientInputAction toObject(MemorySegment mem) {
        return toObject(mem, 0, null);
    }

    public static ClientInputAction toObject(MemorySegment mem, int offset) {
        return toObject(mem, offset, null);
    }

    public static ClientInputAction toObject(MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
        requireBounds(mem, offset);
        int _varBase = offset + VARIABLE_BLOCK_START;
        int _varPos = 0;
        int off = _varBase + _varPos;
        long _sp = VarInt.getWithLength(mem, off);
        String v0 = PacketIO.readVarString("ActionId", mem, off, 0, 128, _sp);
        // The two 32-bit halves of the packed value are added to get the total bytes taken by
        // prefix and string; halves of 1 and 5, for example, give 6, so the cursor ends at offset
        // + 7.
        _varPos += (int) _sp + (int) (_sp >>> 32);

        ClientInputAction result = new ClientInputAction(v0, InputActionTrigger.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 0)));
        // Leaves a caller-supplied cursor just past the string so a following structure can be
        // read from there.
        if (cursor != null) cursor.position = _varBase + _varPos;
        return result;
    }

    @Override
    public int serialize(@Nonnull MemorySegment mem, int offset) {
        mem.set(PacketIO.PROTO_BYTE, offset + 0, (byte) this.trigger.getValue());
        int varOffset = offset + 1;
        varOffset += PacketIO.writeVarString(mem, varOffset, this.actionId, 128);
        // Returns the bytes written: one for the trigger plus what writeVarString reports for the
        // string.
        return varOffset - offset;
    }

    @Override
    public int computeSize() {
        int size = 1;
        size += PacketIO.stringSize(this.actionId);
        return size;
    }

    @Override
    public ClientInputAction clone() {
        ClientInputAction copy = new ClientInputAction();
        copy.actionId = this.actionId;
        copy.trigger = this.trigger;
        return copy;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof ClientInputAction)) return false;
        ClientInputAction other = (ClientInputAction) obj;
        return Objects.equals(this.actionId, other.actionId) && Objects.equals(this.trigger, other.trigger);
    }

    @Override
    public int hashCode() {
        return Objects.hash(this.actionId, this.trigger);
    }
}
