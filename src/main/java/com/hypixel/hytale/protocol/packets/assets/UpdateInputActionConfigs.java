/*
 * Encodes and decodes a client-bound packet that carries an update type, an integer maxId and an
 * optional map from integer keys to InputActionConfig values. A fixed 6-byte block comes first:
 * byte 0 holds a presence bit for the map, byte 1 the type and bytes 2 to 5 maxId. A variable
 * block follows at offset 6, with a VarInt entry count and then one 4-byte key plus one encoded
 * config per entry. serialize writes this layout and computeSize adds up the same pieces, while
 * toObject rebuilds the object and the static getters read single fields from a MemorySegment
 * without building one.
 */
package com.hypixel.hytale.protocol.packets.assets;

import com.hypixel.hytale.protocol.InputActionConfig;
import com.hypixel.hytale.protocol.NetworkChannel;
import com.hypixel.hytale.protocol.Packet;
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

public class UpdateInputActionConfigs implements Packet, ToClientPacket {
  public static final int PACKET_ID = 95;
  public static final boolean IS_COMPRESSED = true;
  public static final int NULLABLE_BIT_FIELD_SIZE = 1;
  public static final int FIXED_BLOCK_SIZE = 6;
  public static final int VARIABLE_FIELD_COUNT = 1;
  public static final int VARIABLE_BLOCK_START = 6;
  public static final int MAX_SIZE = 1677721600;

  @Override
  public int getId() {
    return 95;
  }

  @Nonnull
  public UpdateType type = UpdateType.Init;
  public int maxId;
  @Nullable
  public Map<Integer, InputActionConfig> inputActions;

  public UpdateInputActionConfigs() {
  }

  public UpdateInputActionConfigs(@Nonnull UpdateType type, int maxId, @Nullable Map<Integer, InputActionConfig> inputActions) {
    this.type = type;
    this.maxId = maxId;
    this.inputActions = inputActions;
  }

  /**
   * Shares the other packet's map instance rather than copying it, so changes to one map show in
   * both packets; clone copies the entries.
   */
  public UpdateInputActionConfigs(@Nonnull UpdateInputActionConfigs other) {
    this.type = other.type;
    this.maxId = other.maxId;
    this.inputActions = other.inputActions;
  }

  /**
   * Reads bytes 2 to 5 without calling requireBounds, so the caller must already know the segment
   * holds the 6-byte fixed block.
   */
  public static int getMaxId(MemorySegment mem) {
    return mem.get(PacketIO.PROTO_INT, 2);
  }

  public static int getMaxId(MemorySegment mem, int offset) {
    return mem.get(PacketIO.PROTO_INT, offset + 2);
  }

  public static UpdateType getType(MemorySegment mem) {
    return UpdateType.fromValue(mem.get(PacketIO.PROTO_BYTE, 1));
  }

  public static UpdateType getType(MemorySegment mem, int offset) {
    return UpdateType.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 1));
  }

  @Nullable
  public static Map<Integer, InputActionConfig> getInputActions(MemorySegment mem) {
    return getInputActions(mem, 0);
  }

  /**
   * Bit 0 of the first byte is set only when serialize found a non-null map; a clear bit makes the
   * readers return null for the map.
   */
  public static boolean hasInputActions(MemorySegment mem, int offset) {
    byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
    return (b & 1) != 0;
  }

  @Nullable
  public static Map<Integer, InputActionConfig> getInputActions(MemorySegment mem, int offset) {
    if (!hasInputActions(mem, offset)) return null;
    ReadCursor walkCursor = new ReadCursor();
    int pos0 = offset + 6;
    int off = pos0;
    // The result packs the decoded count in the low 32 bits and the VarInt's byte length in the
    // high 32 bits, with -1 marking a malformed VarInt.
    long _lenInputActions0 = VarInt.getWithLength(mem, off);
    if (_lenInputActions0 == -1L) throw ProtocolException.invalidVarInt("InputActions");
    int len = (int)_lenInputActions0;
    if (len > 4096000) throw ProtocolException.dictionaryTooLarge("InputActions", len, 4096000);
    off += (int)(_lenInputActions0 >>> 32);
    // Rejects a count that could not fit before any entry is read, assuming at least 31 bytes per
    // entry; for example 10 entries starting at offset 8 need 318 bytes. Long arithmetic keeps a
    // large count from overflowing, and Math.min only clamps the value reported in the exception.
    if (off + len * 31L > mem.byteSize()) throw ProtocolException.bufferTooSmall("InputActions", (int)Math.min(off + len * 31L, 2147483647L), (int)mem.byteSize());
    Map<Integer, InputActionConfig> data = new HashMap<>(len);
    for (int i = 0; i < len; i++) {
      int key = mem.get(PacketIO.PROTO_INT, off);
      off += 4;
      // The entry decoder moves walkCursor past the config it read, which is how the
      // variable-length entry's end is found for the next key.
      InputActionConfig val = InputActionConfig.toObject(mem, off, walkCursor);
      off = walkCursor.position;
      // A repeated key fails the whole decode instead of letting the later entry overwrite the
      // earlier one.
      if (data.put(key, val) != null) throw ProtocolException.duplicateKey("InputActions", key);
    }
    return data;
  }

  public static void requireBounds(MemorySegment mem, int offset) {
    if (offset < 0) throw ProtocolException.invalidOffset("UpdateInputActionConfigs", offset, (int)mem.byteSize());
    long needed = offset + 6L;
    if (needed > mem.byteSize()) throw ProtocolException.bufferTooSmall("UpdateInputActionConfigs", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
  }

  public static UpdateInputActionConfigs toObject(MemorySegment mem) {
    return toObject(mem, 0, null);
  }

  public static UpdateInputActionConfigs toObject(MemorySegment mem, int offset) {
    return toObject(mem, offset, null);
  }

  /**
   * When a cursor is passed, it is used by the entry decoders and then left just past this packet,
   * so a caller can continue reading after it.
   */
  public static UpdateInputActionConfigs toObject(MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
    requireBounds(mem, offset);
    int varBase = offset + 6;
    int varPos = 0;
    ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
    UpdateInputActionConfigs obj = new UpdateInputActionConfigs();
    if (hasInputActions(mem, offset)) {
      int pos0 = varBase + varPos;
      int off = pos0;
      long _lenInputActions0 = VarInt.getWithLength(mem, off);
      if (_lenInputActions0 == -1L) throw ProtocolException.invalidVarInt("InputActions");
      int len = (int)_lenInputActions0;
      if (len > 4096000) throw ProtocolException.dictionaryTooLarge("InputActions", len, 4096000);
      off += (int)(_lenInputActions0 >>> 32);
      if (off + len * 31L > mem.byteSize()) throw ProtocolException.bufferTooSmall("InputActions", (int)Math.min(off + len * 31L, 2147483647L), (int)mem.byteSize());
      Map<Integer, InputActionConfig> data = new HashMap<>(len);
      for (int i = 0; i < len; i++) {
        int key = mem.get(PacketIO.PROTO_INT, off);
        off += 4;
        InputActionConfig val = InputActionConfig.toObject(mem, off, walkCursor);
        off = walkCursor.position;
        if (data.put(key, val) != null) throw ProtocolException.duplicateKey("InputActions", key);
      }
      obj.inputActions = data;
      varPos = off - varBase;
    }
    // The fixed fields sit at fixed offsets, so reading them after the variable block gives the
    // same result as reading them first.
    obj.type = UpdateType.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 1));
    obj.maxId = mem.get(PacketIO.PROTO_INT, offset + 2);
    // With no map, varPos stays 0 and the cursor ends at offset + 6, the end of the fixed block.
    if (cursor != null) cursor.position = varBase + varPos;
    return obj;
  }

  @Override
  public int serialize(@Nonnull MemorySegment mem, int offset) {
    byte nullBits = (inputActions != null) ? (byte)1 : 0;
    mem.set(PacketIO.PROTO_BYTE, offset + 0, nullBits);
    mem.set(PacketIO.PROTO_BYTE, offset + 1, (byte)type.getValue());
    mem.set(PacketIO.PROTO_INT, offset + 2, maxId);
    int varOffset = offset + 6;
    if (inputActions != null) {
      // Uses the same 4096000 limit as the readers, so a map that serializes can also be decoded.
      if (inputActions.size() > 4096000) throw ProtocolException.dictionaryTooLarge("InputActions", inputActions.size(), 4096000);
      varOffset += VarInt.set(mem, varOffset, inputActions.size());
      for (java.util.Map.Entry<Integer, InputActionConfig> e : inputActions.entrySet()) {
        mem.set(PacketIO.PROTO_INT, varOffset, e.getKey().intValue());
        varOffset += 4;
        // Each config's serialize returns its own byte count, which moves the write position to
        // the next key.
        varOffset += e.getValue().serialize(mem, varOffset);
      }
    }
    // Returns the total bytes written, 6 plus the variable block, which should equal computeSize.
    return varOffset - offset;
  }

  @Override
  public int computeSize() {
    int size = 6;
    if (inputActions != null) {
      int inputActionsSize = 0;
      for (java.util.Map.Entry<Integer, InputActionConfig> kvp : inputActions.entrySet()) {
        // Each entry costs 4 key bytes plus its config's own size, and the VarInt count is added
        // once after the loop.
        inputActionsSize += 4 + kvp.getValue().computeSize();
      }
      size += VarInt.size(inputActions.size()) + inputActionsSize;
    }
    return size;
  }

  @Override
  public UpdateInputActionConfigs clone() {
    UpdateInputActionConfigs copy = new UpdateInputActionConfigs();
    copy.type = this.type;
    copy.maxId = this.maxId;
    // Builds a new HashMap with each value cloned, so the copy and the original share no configs;
    // the merge function never runs because the source map's keys are already unique.
    copy.inputActions = this.inputActions != null ? (java.util.Map<Integer, InputActionConfig>) this.inputActions.entrySet().stream().collect(java.util.stream.Collectors.toMap(java.util.Map.Entry::getKey, e -> e.getValue().clone(), (a, b) -> b, java.util.HashMap::new)) : null;
    return copy;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof UpdateInputActionConfigs)) return false;
    UpdateInputActionConfigs other = (UpdateInputActionConfigs)obj;
    // The map comparison relies on InputActionConfig.equals for the values.
    return Objects.equals(this.type, other.type) && this.maxId == other.maxId && Objects.equals(this.inputActions, other.inputActions);
  }

  @Override
  public int hashCode() {
    // Hashes the same three fields that equals compares, keeping the two consistent.
    return Objects.hash(type, maxId, inputActions);
  }

  @Override
  public NetworkChannel getChannel() {
    return NetworkChannel.Default;
  }
}
