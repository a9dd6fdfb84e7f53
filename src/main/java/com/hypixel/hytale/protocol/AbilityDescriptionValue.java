/*
 * Encodes and decodes one ability description value in the fixed-then-variable layout shown on the
 * class: a null-bit byte, a float at offset 1, a scaling byte at offset 5, then an optional
 * length-prefixed attribute string from offset 6. The static getters read single fields straight
 * from a MemorySegment without building an object. toObject decodes every field and can report
 * through a ReadCursor where the record ends. serialize writes the same layout, and computeSize
 * gives the byte count it will produce.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wire layout (fixed-block-then-variable): <p><b>Fixed Block Fields:</b></p>
 * <table border="1">
 *   <tr><th>Offset</th><th>Field</th><th>Type</th><th>Size</th></tr>
 *   <tr><td>0</td><td>nullBits</td><td>{@code byte}</td><td>1</td></tr>
 *   <tr><td>1</td><td>value</td><td>{@code float}</td><td>4</td></tr>
 *   <tr><td>5</td><td>scaling</td><td>{@code enum(1)}</td><td>1</td></tr>
 * </table>
 * <p><b>Total fixed block size:</b> 6 bytes</p>
 * <p><b>Variable Block:</b> 1 field(s) follow the fixed block.</p>
 * <table border="1">
 *   <tr><th>Offset</th><th>Field</th><th>Type</th><th>Size</th></tr>
 *   <tr><td>0</td><td>attribute</td><td>{@code String} (max 4096000)</td><td>Variable</td></tr>
 * </table>
 * <p><b>Encoding Notes:</b></p>
 * <ul>
 *   <li>Null indicators:
 *     <ul>
 *       <li>nullBits bit 0: attribute</li>
 *     </ul>
 *   </li>
 * </ul>
 * <p><b>Validation Rules:</b></p>
 * <ul>
 *   <li>String attribute: max length 4096000</li>
 * </ul>
 */
public class AbilityDescriptionValue {
  public static final int NULLABLE_BIT_FIELD_SIZE = 1;
  public static final int FIXED_BLOCK_SIZE = 6;
  public static final int VARIABLE_FIELD_COUNT = 1;
  public static final int VARIABLE_BLOCK_START = 6;
  public static final int MAX_SIZE = 16384011;

  /**
   * Null exactly when nullBits bit 0 is clear; serialize and computeSize both leave the string out
   * then.
   */
  public @Nullable String attribute;
  public float value;
  /**
   * Defaults to Replace, so an object from the no-argument constructor has a scaling to write.
   */
  public @Nonnull AbilityDescriptionScaling scaling = AbilityDescriptionScaling.Replace;

  public AbilityDescriptionValue() {}

  public AbilityDescriptionValue(
    @Nullable String attribute,
    float value,
    @Nonnull AbilityDescriptionScaling scaling
  ) {
    this.attribute = attribute;
    this.value = value;
    this.scaling = scaling;
  }

  public AbilityDescriptionValue(@Nonnull AbilityDescriptionValue other) {
    this.attribute = other.attribute;
    this.value = other.value;
    this.scaling = other.scaling;
  }

  public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
    if (offset < 0) throw ProtocolException.invalidOffset("AbilityDescriptionValue", offset, (int) mem.byteSize());
    // Summed as long so a large offset cannot wrap; this covers only the 6-byte fixed block, not
    // the attribute string.
    long needed = offset + 6L;
    if (needed > mem.byteSize()) throw ProtocolException.bufferTooSmall("AbilityDescriptionValue", (int) Math.min(needed, Integer.MAX_VALUE), (int) mem.byteSize());
  }

  public static @Nullable String getAttribute(@Nonnull MemorySegment mem) {
    return getAttribute(mem, 0);
  }

  public static @Nullable String getAttribute(@Nonnull MemorySegment mem, int offset) {
    // The string starts right after the fixed block because it is the only variable field, so no
    // offset table is needed.
    return hasAttribute(mem, offset) ? PacketIO.readVarString("Attribute", mem, offset + 6, 4096000) : null;
  }

  public static float getValue(@Nonnull MemorySegment mem) {
    return getValue(mem, 0);
  }

  public static float getValue(@Nonnull MemorySegment mem, int offset) {
    return PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 1), "Value");
  }

  public static @Nonnull AbilityDescriptionScaling getScaling(@Nonnull MemorySegment mem) {
    return getScaling(mem, 0);
  }

  public static @Nonnull AbilityDescriptionScaling getScaling(@Nonnull MemorySegment mem, int offset) {
    return AbilityDescriptionScaling.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 5));
  }

  public static boolean hasAttribute(@Nonnull MemorySegment mem, int offset) {
    // Bit 0 of the leading byte is the attribute's presence flag; this type reads no other bits.
    byte bits = mem.get(PacketIO.PROTO_BYTE, offset + 0);
    return (bits & 1) != 0;
  }

  public static @Nonnull AbilityDescriptionValue toObject(@Nonnull MemorySegment mem) {
    return toObject(mem, 0);
  }

  public static @Nonnull AbilityDescriptionValue toObject(@Nonnull MemorySegment mem, int offset) {
    return toObject(mem, offset, null);
  }

  public static @Nonnull AbilityDescriptionValue toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
    requireBounds(mem, offset);
    int fixedBlock = offset + 6;
    int pos = 0;
    String attributeValue = null;
    if (hasAttribute(mem, offset)) {
      int attributeOffset = fixedBlock + pos;
      // low 32 bits: decoded value, high 32 bits: length of the VarInt prefix
      long attributeLength = VarInt.getWithLength(mem, attributeOffset);
      attributeValue = PacketIO.readVarString("Attribute", mem, attributeOffset, 0, 4096000, attributeLength);
      // Advances by the decoded length plus the prefix length, e.g. a 5 with a 1-byte prefix moves
      // pos to 6, leaving the cursor at offset + 12.
      pos += (int) attributeLength + (int)(attributeLength >>> 32);
    }

    AbilityDescriptionValue result = new AbilityDescriptionValue(
      attributeValue,
      PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 1), "Value"),
      AbilityDescriptionScaling.fromValue(mem.get(PacketIO.PROTO_BYTE, offset + 5))
    );
    // Lets a caller decoding consecutive records continue from the first byte after this one.
    if (cursor != null) cursor.position = fixedBlock + pos;
    return result;
  }

  public int serialize(@Nonnull MemorySegment mem, int offset) {
    byte _nullBits = 0;
    if (attribute != null) _nullBits |= 1;
    mem.set(PacketIO.PROTO_BYTE, offset + 0, _nullBits);
    // The value goes through PacketIO.requireFinite before being written, matching the check on
    // the read side.
    PacketIO.requireFinite(value, "Value");
    mem.set(PacketIO.PROTO_FLOAT, offset + 1, value);
    mem.set(PacketIO.PROTO_BYTE, offset + 5, (byte) scaling.getValue());
    int pos = offset + 6;
    if (attribute != null) pos += PacketIO.writeVarString(mem, pos, attribute, 4096000);
    // Number of bytes written, e.g. 6 when attribute is null.
    return pos - offset;
  }

  public int computeSize() {
    // Must stay in step with serialize so callers can size the buffer before writing.
    int size = 6;
    if (attribute != null) size += PacketIO.stringSize(attribute);
    return size;
  }

  @Override
  public AbilityDescriptionValue clone() {
    // Field-by-field copy; the String and enum references are shared, and both are immutable.
    AbilityDescriptionValue copy = new AbilityDescriptionValue();
    copy.attribute = this.attribute;
    copy.value = this.value;
    copy.scaling = this.scaling;
    return copy;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) return true;
    if (!(obj instanceof AbilityDescriptionValue other)) return false;
    // Floats compare with ==, so two objects both holding NaN are not equal.
    return Objects.equals(this.attribute, other.attribute) && this.value == other.value && Objects.equals(this.scaling, other.scaling);
  }

  @Override
  public int hashCode() {
    return Objects.hash(attribute, value, scaling);
  }
}
