/*
 * Holds a styled, possibly nested text message and converts it to and from a binary layout in a
 * MemorySegment. Each encoded message starts with a 41-byte fixed block: two presence-bit bytes,
 * three color bytes, four style flags, and eight 4-byte slots giving where each variable field
 * starts, counted from byte 41. The variable fields follow in one fixed order. toObject walks them
 * with a single running offset, recursing for children and message parameters and sharing a
 * ReadCursor so each nested call reports where it stopped. serialize writes the same layout and
 * returns its byte count, which computeSize predicts so a buffer can be sized first.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Text the client shows: raw text or a translation key with typed parameters, optional styling,
 * and child messages that follow it.
 */
public class FormattedMessage {
   /**
    * Byte 0 holds the presence bits for color through boolParams; byte 1 holds only the
    * messageParams bit.
    */
   public static final int NULLABLE_BIT_FIELD_SIZE = 2;
   /**
    * 9 = 2 presence bytes + 3 color bytes + 4 one-byte style flags, covering offsets 0 through 8.
    */
   public static final int FIXED_BLOCK_SIZE = 9;
   public static final int VARIABLE_FIELD_COUNT = 8;
   /**
    * 41 = the 9-byte fixed block plus 8 variable fields times a 4-byte offset slot (32 bytes), so
    * the slots sit at offsets 9, 13, 17, 21, 25, 29, 33 and 37.
    */
   public static final int VARIABLE_BLOCK_START = 41;
   public static final int MAX_SIZE = 1677721600;
   /**
    * A null field is encoded as absent, with its presence bit cleared and its slot set to -1. An
    * empty string, array or map is still present and takes bytes in the variable block.
    */
   @Nullable
   public String rawText;
   @Nullable
   public String messageId;
   @Nullable
   public FormattedMessage[] children;
   @Nullable
   public Map<String, String> stringParams;
   @Nullable
   public Map<String, Long> longParams;
   @Nullable
   public Map<String, Double> doubleParams;
   @Nullable
   public Map<String, Boolean> boolParams;
   @Nullable
   public Map<String, FormattedMessage> messageParams;
   /**
    * Color lives inline in the fixed block at bytes 2-4 whether or not it is set; serialize
    * zero-fills those bytes when it is null.
    */
   @Nullable
   public Color color;
   /**
    * The four style flags have no presence bit and are always written, at bytes 5, 6, 7 and 8 in
    * this field order.
    */
   public boolean bold;
   public boolean italic;
   public boolean monospace;
   public boolean underlined;

   public FormattedMessage() {
   }

   public FormattedMessage(@Nullable String rawText, @Nullable String messageId, @Nullable FormattedMessage[] children, @Nullable Map<String, String> stringParams, @Nullable Map<String, Long> longParams, @Nullable Map<String, Double> doubleParams, @Nullable Map<String, Boolean> boolParams, @Nullable Map<String, FormattedMessage> messageParams, @Nullable Color color, boolean bold, boolean italic, boolean monospace, boolean underlined) {
      this.rawText = rawText;
      this.messageId = messageId;
      this.children = children;
      this.stringParams = stringParams;
      this.longParams = longParams;
      this.doubleParams = doubleParams;
      this.boolParams = boolParams;
      this.messageParams = messageParams;
      this.color = color;
      this.bold = bold;
      this.italic = italic;
      this.monospace = monospace;
      this.underlined = underlined;
   }

   /**
    * Copies references only, so this message shares the same children array and parameter maps
    * with other; changing one changes the other. clone gives an independent copy.
    */
   public FormattedMessage(@Nonnull FormattedMessage other) {
      this.rawText = other.rawText;
      this.messageId = other.messageId;
      this.children = other.children;
      this.stringParams = other.stringParams;
      this.longParams = other.longParams;
      this.doubleParams = other.doubleParams;
      this.boolParams = other.boolParams;
      this.messageParams = other.messageParams;
      this.color = other.color;
      this.bold = other.bold;
      this.italic = other.italic;
      this.monospace = other.monospace;
      this.underlined = other.underlined;
   }

   /**
    * Checks only the 41-byte fixed block; each variable field is bounds-checked as it is read. The
    * sum is done in long so an offset near Integer.MAX_VALUE cannot wrap, and the reported size is
    * clamped back to int range.
    */
   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("FormattedMessage", offset, (int)mem.byteSize());
      } else {
         long needed = offset + 41L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("FormattedMessage", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   /**
    * The presence tests read the bits serialize sets in byte 0: 1 color, 2 rawText, 4 messageId, 8
    * children, 16 stringParams, 32 longParams, 64 doubleParams, 128 boolParams. They do not call
    * requireBounds themselves.
    */
   public static boolean hasColor(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 1) != 0;
   }

   public static boolean hasRawText(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 2) != 0;
   }

   public static boolean hasMessageId(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 4) != 0;
   }

   public static boolean hasChildren(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 8) != 0;
   }

   public static boolean hasStringParams(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 16) != 0;
   }

   public static boolean hasLongParams(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 32) != 0;
   }

   public static boolean hasDoubleParams(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 64) != 0;
   }

   public static boolean hasBoolParams(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 0);
      return (b & 128) != 0;
   }

   /**
    * The ninth presence bit does not fit in byte 0, so it is bit 0 of byte 1.
    */
   public static boolean hasMessageParams(@Nonnull MemorySegment mem, int offset) {
      byte b = mem.get(PacketIO.PROTO_BYTE, offset + 1);
      return (b & 1) != 0;
   }

   /**
    * slotPosition is absolute. A slot must equal where the previous field ended, or -1 when its
    * field is absent.
    */
   private static void requireSlot(@Nonnull MemorySegment mem, int slotPosition, int expected, @Nonnull String fieldName) {
      int slot = mem.get(PacketIO.PROTO_INT, slotPosition);
      // Accepting only the one expected value gives each message exactly one valid byte layout,
      // with no gaps, overlaps or reordered fields between slots.
      if (slot != expected) {
         throw ProtocolException.nonCanonicalLayout(fieldName, slot, expected);
      }
   }

   /**
    * Decodes from offset 0 with no caller cursor, so the end position of the message is not
    * reported back.
    */
   @Nonnull
   public static FormattedMessage toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static FormattedMessage toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   /**
    * Requires a complete message at offset. When a cursor is passed, its position is set to the
    * absolute end of this message on return; that is how parent calls find where the next field
    * starts.
    */
   @Nonnull
   public static FormattedMessage toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      // off is absolute, while slot values are relative to varBase. The first present field must
      // therefore have slot 0.
      int varBase = offset + 41;
      int off = varBase;
      // A fresh cursor is made when none is given, because nested children and message values
      // always report their end through a cursor.
      ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
      String rawTextValue = null;
      if (hasRawText(mem, offset)) {
         // Each present field must begin exactly where the previous one ended. For example, if
         // rawText used 6 bytes, messageId's slot must be 6.
         requireSlot(mem, offset + 9, off - varBase, "RawText");
         // The low 32 bits of the packed value carry the decoded number, here the string's byte
         // length. The high 32 bits carry how many bytes the VarInt itself took, as the advance
         // arithmetic below uses them.
         long rawTextPacked = VarInt.getWithLength(mem, off);
         rawTextValue = PacketIO.readVarString("RawText", mem, off, 0, 4096000, rawTextPacked);
         // Skips both the length prefix and the string bytes. For example, a 5-byte string with a
         // 1-byte prefix advances off by 6.
         off += (int)rawTextPacked + (int)(rawTextPacked >>> 32);
      } else {
         requireSlot(mem, offset + 9, -1, "RawText");
      }

      String messageIdValue = null;
      if (hasMessageId(mem, offset)) {
         requireSlot(mem, offset + 13, off - varBase, "MessageId");
         long messageIdPacked = VarInt.getWithLength(mem, off);
         messageIdValue = PacketIO.readVarString("MessageId", mem, off, 0, 4096000, messageIdPacked);
         off += (int)messageIdPacked + (int)(messageIdPacked >>> 32);
      } else {
         requireSlot(mem, offset + 13, -1, "MessageId");
      }

      FormattedMessage[] childrenValue = null;
      if (hasChildren(mem, offset)) {
         requireSlot(mem, offset + 17, off - varBase, "Children");
         long childrenCount = VarInt.getWithLength(mem, off);
         // A packed value of -1 marks a VarInt that could not be decoded.
         if (childrenCount == -1L) {
            throw ProtocolException.invalidVarInt("Children");
         }

         int childrenLen = (int)childrenCount;
         if (childrenLen > 4096000) {
            throw ProtocolException.arrayTooLong("Children", childrenLen, 4096000);
         }

         // Only the count's own VarInt is skipped here; the entries follow immediately.
         off += (int)(childrenCount >>> 32);
         // Every entry takes at least 41 bytes, so a count the buffer cannot hold fails before allocation.
         if (off + childrenLen * 41L > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("Children", (int)Math.min(off + childrenLen * 41L, 2147483647L), (int)mem.byteSize());
         }

         childrenValue = new FormattedMessage[childrenLen];
         for (int i = 0; i < childrenLen; i++) {
            // Every nested decode is bracketed by enterNested and exitNested, with exitNested in
            // finally, so the cursor's nesting stays balanced even when a child throws.
            walkCursor.enterNested("FormattedMessage");
            FormattedMessage item;
            try {
               item = FormattedMessage.toObject(mem, off, walkCursor);
            } finally {
               walkCursor.exitNested();
            }

            // A child's length is known only after it is decoded, so the next entry starts where
            // the nested call left the cursor.
            off = walkCursor.position;
            childrenValue[i] = item;
         }
      } else {
         requireSlot(mem, offset + 17, -1, "Children");
      }

      Map<String, String> stringParamsValue = null;
      if (hasStringParams(mem, offset)) {
         requireSlot(mem, offset + 21, off - varBase, "StringParams");
         long stringParamsCount = VarInt.getWithLength(mem, off);
         if (stringParamsCount == -1L) {
            throw ProtocolException.invalidVarInt("StringParams");
         }

         int stringParamsLen = (int)stringParamsCount;
         if (stringParamsLen > 4096000) {
            throw ProtocolException.dictionaryTooLarge("StringParams", stringParamsLen, 4096000);
         }

         off += (int)(stringParamsCount >>> 32);
         // Every entry takes at least 2 bytes, so a count the buffer cannot hold fails before allocation.
         if (off + stringParamsLen * 2L > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("StringParams", (int)Math.min(off + stringParamsLen * 2L, 2147483647L), (int)mem.byteSize());
         }

         // LinkedHashMap keeps entries in wire order, and its capacity is preset to the declared
         // count.
         stringParamsValue = new LinkedHashMap<>(stringParamsLen);
         for (int i = 0; i < stringParamsLen; i++) {
            long keyPacked = VarInt.getWithLength(mem, off);
            String key = PacketIO.readVarString("StringParams", mem, off, 0, 4096000, keyPacked);
            off += (int)keyPacked + (int)(keyPacked >>> 32);
            long valuePacked = VarInt.getWithLength(mem, off);
            String value = PacketIO.readVarString("StringParams", mem, off, 0, 4096000, valuePacked);
            off += (int)valuePacked + (int)(valuePacked >>> 32);
            // put returns the earlier value for a repeated key, so a key sent twice fails decoding
            // instead of silently overwriting.
            if (stringParamsValue.put(key, value) != null) {
               throw ProtocolException.duplicateKey("StringParams", key);
            }
         }
      } else {
         requireSlot(mem, offset + 21, -1, "StringParams");
      }

      Map<String, Long> longParamsValue = null;
      if (hasLongParams(mem, offset)) {
         requireSlot(mem, offset + 25, off - varBase, "LongParams");
         long longParamsCount = VarInt.getWithLength(mem, off);
         if (longParamsCount == -1L) {
            throw ProtocolException.invalidVarInt("LongParams");
         }

         int longParamsLen = (int)longParamsCount;
         if (longParamsLen > 4096000) {
            throw ProtocolException.dictionaryTooLarge("LongParams", longParamsLen, 4096000);
         }

         off += (int)(longParamsCount >>> 32);
         // Every entry takes at least 9 bytes, so a count the buffer cannot hold fails before allocation.
         if (off + longParamsLen * 9L > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("LongParams", (int)Math.min(off + longParamsLen * 9L, 2147483647L), (int)mem.byteSize());
         }

         longParamsValue = new LinkedHashMap<>(longParamsLen);
         for (int i = 0; i < longParamsLen; i++) {
            long keyPacked = VarInt.getWithLength(mem, off);
            String key = PacketIO.readVarString("LongParams", mem, off, 0, 4096000, keyPacked);
            off += (int)keyPacked + (int)(keyPacked >>> 32);
            // The upfront check assumed every key was a single byte, so each fixed-width value is
            // checked again before its 8-byte read.
            if (off + 8L > mem.byteSize()) {
               throw ProtocolException.bufferTooSmall("LongParams", (int)Math.min(off + 8L, 2147483647L), (int)mem.byteSize());
            }

            long value = mem.get(PacketIO.PROTO_LONG, off);
            off += 8;
            if (longParamsValue.put(key, value) != null) {
               throw ProtocolException.duplicateKey("LongParams", key);
            }
         }
      } else {
         requireSlot(mem, offset + 25, -1, "LongParams");
      }

      Map<String, Double> doubleParamsValue = null;
      if (hasDoubleParams(mem, offset)) {
         requireSlot(mem, offset + 29, off - varBase, "DoubleParams");
         long doubleParamsCount = VarInt.getWithLength(mem, off);
         if (doubleParamsCount == -1L) {
            throw ProtocolException.invalidVarInt("DoubleParams");
         }

         int doubleParamsLen = (int)doubleParamsCount;
         if (doubleParamsLen > 4096000) {
            throw ProtocolException.dictionaryTooLarge("DoubleParams", doubleParamsLen, 4096000);
         }

         off += (int)(doubleParamsCount >>> 32);
         // Every entry takes at least 9 bytes, so a count the buffer cannot hold fails before allocation.
         if (off + doubleParamsLen * 9L > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("DoubleParams", (int)Math.min(off + doubleParamsLen * 9L, 2147483647L), (int)mem.byteSize());
         }

         doubleParamsValue = new LinkedHashMap<>(doubleParamsLen);
         for (int i = 0; i < doubleParamsLen; i++) {
            long keyPacked = VarInt.getWithLength(mem, off);
            String key = PacketIO.readVarString("DoubleParams", mem, off, 0, 4096000, keyPacked);
            off += (int)keyPacked + (int)(keyPacked >>> 32);
            if (off + 8L > mem.byteSize()) {
               throw ProtocolException.bufferTooSmall("DoubleParams", (int)Math.min(off + 8L, 2147483647L), (int)mem.byteSize());
            }

            // Doubles pass through PacketIO.requireFinite on decode, matching serialize, which
            // calls it before writing.
            double value = PacketIO.requireFinite(mem.get(PacketIO.PROTO_DOUBLE, off), "DoubleParams");
            off += 8;
            if (doubleParamsValue.put(key, value) != null) {
               throw ProtocolException.duplicateKey("DoubleParams", key);
            }
         }
      } else {
         requireSlot(mem, offset + 29, -1, "DoubleParams");
      }

      Map<String, Boolean> boolParamsValue = null;
      if (hasBoolParams(mem, offset)) {
         requireSlot(mem, offset + 33, off - varBase, "BoolParams");
         long boolParamsCount = VarInt.getWithLength(mem, off);
         if (boolParamsCount == -1L) {
            throw ProtocolException.invalidVarInt("BoolParams");
         }

         int boolParamsLen = (int)boolParamsCount;
         if (boolParamsLen > 4096000) {
            throw ProtocolException.dictionaryTooLarge("BoolParams", boolParamsLen, 4096000);
         }

         off += (int)(boolParamsCount >>> 32);
         // Every entry takes at least 2 bytes, so a count the buffer cannot hold fails before allocation.
         if (off + boolParamsLen * 2L > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("BoolParams", (int)Math.min(off + boolParamsLen * 2L, 2147483647L), (int)mem.byteSize());
         }

         boolParamsValue = new LinkedHashMap<>(boolParamsLen);
         for (int i = 0; i < boolParamsLen; i++) {
            long keyPacked = VarInt.getWithLength(mem, off);
            String key = PacketIO.readVarString("BoolParams", mem, off, 0, 4096000, keyPacked);
            off += (int)keyPacked + (int)(keyPacked >>> 32);
            if (off + 1L > mem.byteSize()) {
               throw ProtocolException.bufferTooSmall("BoolParams", (int)Math.min(off + 1L, 2147483647L), (int)mem.byteSize());
            }

            // The bool value is a single byte directly after its key.
            boolean value = mem.get(PacketIO.PROTO_BOOL, off);
            off += 1;
            if (boolParamsValue.put(key, value) != null) {
               throw ProtocolException.duplicateKey("BoolParams", key);
            }
         }
      } else {
         requireSlot(mem, offset + 33, -1, "BoolParams");
      }

      Map<String, FormattedMessage> messageParamsValue = null;
      if (hasMessageParams(mem, offset)) {
         requireSlot(mem, offset + 37, off - varBase, "MessageParams");
         long messageParamsCount = VarInt.getWithLength(mem, off);
         if (messageParamsCount == -1L) {
            throw ProtocolException.invalidVarInt("MessageParams");
         }

         int messageParamsLen = (int)messageParamsCount;
         if (messageParamsLen > 4096000) {
            throw ProtocolException.dictionaryTooLarge("MessageParams", messageParamsLen, 4096000);
         }

         // The 42-byte minimum is a 1-byte key prefix plus a nested message's 41-byte fixed block.
         off += (int)(messageParamsCount >>> 32);
         // Every entry takes at least 42 bytes, so a count the buffer cannot hold fails before allocation.
         if (off + messageParamsLen * 42L > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("MessageParams", (int)Math.min(off + messageParamsLen * 42L, 2147483647L), (int)mem.byteSize());
         }

         messageParamsValue = new LinkedHashMap<>(messageParamsLen);
         for (int i = 0; i < messageParamsLen; i++) {
            long keyPacked = VarInt.getWithLength(mem, off);
            String key = PacketIO.readVarString("MessageParams", mem, off, 0, 4096000, keyPacked);
            off += (int)keyPacked + (int)(keyPacked >>> 32);
            // Each value is a whole nested message, decoded the same way as children.
            walkCursor.enterNested("FormattedMessage");
            FormattedMessage value;
            try {
               value = FormattedMessage.toObject(mem, off, walkCursor);
            } finally {
               walkCursor.exitNested();
            }

            off = walkCursor.position;
            if (messageParamsValue.put(key, value) != null) {
               throw ProtocolException.duplicateKey("MessageParams", key);
            }
         }
      } else {
         requireSlot(mem, offset + 37, -1, "MessageParams");
      }

      // The result is built only after every variable field has decoded, so any failure throws
      // before a partly filled message exists.
      FormattedMessage result = new FormattedMessage();
      // The color bytes are read only when the presence bit is set; otherwise their content is
      // ignored.
      result.color = hasColor(mem, offset) ? Color.toObject(mem, offset + 2) : null;
      result.bold = mem.get(PacketIO.PROTO_BOOL, offset + 5);
      result.italic = mem.get(PacketIO.PROTO_BOOL, offset + 6);
      result.monospace = mem.get(PacketIO.PROTO_BOOL, offset + 7);
      result.underlined = mem.get(PacketIO.PROTO_BOOL, offset + 8);
      result.rawText = rawTextValue;
      result.messageId = messageIdValue;
      result.children = childrenValue;
      result.stringParams = stringParamsValue;
      result.longParams = longParamsValue;
      result.doubleParams = doubleParamsValue;
      result.boolParams = boolParamsValue;
      result.messageParams = messageParamsValue;
      // Only a caller-supplied cursor is updated. When the cursor was created internally, the end
      // position is discarded.
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   /**
    * Writes this message at offset and returns the number of bytes written. It assumes mem has at
    * least computeSize() bytes from offset, and it writes fields in the same order and slot scheme
    * that toObject checks.
    */
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      byte nullBits0 = 0;
      byte nullBits1 = 0;
      if (this.color != null) {
         nullBits0 |= 1;
      }

      if (this.rawText != null) {
         nullBits0 |= 2;
      }

      if (this.messageId != null) {
         nullBits0 |= 4;
      }

      if (this.children != null) {
         nullBits0 |= 8;
      }

      if (this.stringParams != null) {
         nullBits0 |= 16;
      }

      if (this.longParams != null) {
         nullBits0 |= 32;
      }

      if (this.doubleParams != null) {
         nullBits0 |= 64;
      }

      if (this.boolParams != null) {
         nullBits0 |= 128;
      }

      if (this.messageParams != null) {
         nullBits1 |= 1;
      }

      // The presence bits are written first and are derived from the same null checks that later
      // decide which slots get -1.
      mem.set(PacketIO.PROTO_BYTE, offset + 0, nullBits0);
      mem.set(PacketIO.PROTO_BYTE, offset + 1, nullBits1);
      if (this.color != null) {
         this.color.serialize(mem, offset + 2);
      } else {
         // Zero-filling the absent color keeps the fixed block fully written, so the same message
         // always produces the same bytes.
         mem.asSlice(offset + 2, 3L).fill((byte)0);
      }

      mem.set(PacketIO.PROTO_BOOL, offset + 5, this.bold);
      mem.set(PacketIO.PROTO_BOOL, offset + 6, this.italic);
      mem.set(PacketIO.PROTO_BOOL, offset + 7, this.monospace);
      mem.set(PacketIO.PROTO_BOOL, offset + 8, this.underlined);
      // varOffset is absolute, while each slot stores varOffset - offset - 41, the distance from
      // the start of the variable block.
      int varOffset = offset + 41;
      if (this.rawText != null) {
         mem.set(PacketIO.PROTO_INT, offset + 9, varOffset - offset - 41);
         varOffset += PacketIO.writeVarString(mem, varOffset, this.rawText, 4096000);
      } else {
         mem.set(PacketIO.PROTO_INT, offset + 9, -1);
      }

      if (this.messageId != null) {
         mem.set(PacketIO.PROTO_INT, offset + 13, varOffset - offset - 41);
         varOffset += PacketIO.writeVarString(mem, varOffset, this.messageId, 4096000);
      } else {
         mem.set(PacketIO.PROTO_INT, offset + 13, -1);
      }

      if (this.children != null) {
         mem.set(PacketIO.PROTO_INT, offset + 17, varOffset - offset - 41);
         // This cap matches the limit toObject enforces, so a message this method writes stays
         // readable by toObject.
         if (this.children.length > 4096000) {
            throw ProtocolException.arrayTooLong("Children", this.children.length, 4096000);
         }

         // The element count is written first; each child then writes its own full fixed block and
         // variable data recursively.
         varOffset += VarInt.set(mem, varOffset, this.children.length);
         for (FormattedMessage item : this.children) {
            varOffset += item.serialize(mem, varOffset);
         }
      } else {
         mem.set(PacketIO.PROTO_INT, offset + 17, -1);
      }

      if (this.stringParams != null) {
         mem.set(PacketIO.PROTO_INT, offset + 21, varOffset - offset - 41);
         if (this.stringParams.size() > 4096000) {
            throw ProtocolException.dictionaryTooLarge("StringParams", this.stringParams.size(), 4096000);
         }

         varOffset += VarInt.set(mem, varOffset, this.stringParams.size());
         for (Map.Entry<String, String> e : this.stringParams.entrySet()) {
            varOffset += PacketIO.writeVarString(mem, varOffset, e.getKey(), 4096000);
            varOffset += PacketIO.writeVarString(mem, varOffset, e.getValue(), 4096000);
         }
      } else {
         mem.set(PacketIO.PROTO_INT, offset + 21, -1);
      }

      if (this.longParams != null) {
         mem.set(PacketIO.PROTO_INT, offset + 25, varOffset - offset - 41);
         if (this.longParams.size() > 4096000) {
            throw ProtocolException.dictionaryTooLarge("LongParams", this.longParams.size(), 4096000);
         }

         varOffset += VarInt.set(mem, varOffset, this.longParams.size());
         for (Map.Entry<String, Long> e : this.longParams.entrySet()) {
            varOffset += PacketIO.writeVarString(mem, varOffset, e.getKey(), 4096000);
            // Long values have no length prefix; each takes exactly 8 bytes after its key,
            // matching the 8-byte read in toObject.
            mem.set(PacketIO.PROTO_LONG, varOffset, e.getValue());
            varOffset += 8;
         }
      } else {
         mem.set(PacketIO.PROTO_INT, offset + 25, -1);
      }

      if (this.doubleParams != null) {
         mem.set(PacketIO.PROTO_INT, offset + 29, varOffset - offset - 41);
         if (this.doubleParams.size() > 4096000) {
            throw ProtocolException.dictionaryTooLarge("DoubleParams", this.doubleParams.size(), 4096000);
         }

         varOffset += VarInt.set(mem, varOffset, this.doubleParams.size());
         for (Map.Entry<String, Double> e : this.doubleParams.entrySet()) {
            varOffset += PacketIO.writeVarString(mem, varOffset, e.getKey(), 4096000);
            // A non-finite double is rejected here so decode's matching check never fails on data
            // this method wrote.
            PacketIO.requireFinite(e.getValue(), "DoubleParams");
            mem.set(PacketIO.PROTO_DOUBLE, varOffset, e.getValue());
            varOffset += 8;
         }
      } else {
         mem.set(PacketIO.PROTO_INT, offset + 29, -1);
      }

      if (this.boolParams != null) {
         mem.set(PacketIO.PROTO_INT, offset + 33, varOffset - offset - 41);
         if (this.boolParams.size() > 4096000) {
            throw ProtocolException.dictionaryTooLarge("BoolParams", this.boolParams.size(), 4096000);
         }

         varOffset += VarInt.set(mem, varOffset, this.boolParams.size());
         for (Map.Entry<String, Boolean> e : this.boolParams.entrySet()) {
            varOffset += PacketIO.writeVarString(mem, varOffset, e.getKey(), 4096000);
            mem.set(PacketIO.PROTO_BOOL, varOffset, e.getValue());
            varOffset += 1;
         }
      } else {
         mem.set(PacketIO.PROTO_INT, offset + 33, -1);
      }

      if (this.messageParams != null) {
         mem.set(PacketIO.PROTO_INT, offset + 37, varOffset - offset - 41);
         if (this.messageParams.size() > 4096000) {
            throw ProtocolException.dictionaryTooLarge("MessageParams", this.messageParams.size(), 4096000);
         }

         varOffset += VarInt.set(mem, varOffset, this.messageParams.size());
         for (Map.Entry<String, FormattedMessage> e : this.messageParams.entrySet()) {
            varOffset += PacketIO.writeVarString(mem, varOffset, e.getKey(), 4096000);
            varOffset += e.getValue().serialize(mem, varOffset);
         }
      } else {
         mem.set(PacketIO.PROTO_INT, offset + 37, -1);
      }

      // Total bytes written, the fixed block plus everything appended after it. A parent uses this
      // to advance past a nested message.
      return varOffset - offset;
   }

   /**
    * Mirrors serialize field by field and must change together with it. For example, a message
    * whose only field is boolParams with one entry whose key encodes to k bytes needs 41 +
    * VarInt.size(1) + k + 1 bytes.
    */
   public int computeSize() {
      // The 41-byte fixed block is always counted, so even a message with every field null needs
      // 41 bytes.
      int size = 41;
      if (this.rawText != null) {
         size += PacketIO.stringSize(this.rawText);
      }
      if (this.messageId != null) {
         size += PacketIO.stringSize(this.messageId);
      }
      if (this.children != null) {
         size += VarInt.size(this.children.length);
         for (FormattedMessage item : this.children) {
            size += item.computeSize();
         }
      }
      if (this.stringParams != null) {
         size += VarInt.size(this.stringParams.size());
         for (Map.Entry<String, String> e : this.stringParams.entrySet()) {
            size += PacketIO.stringSize(e.getKey()) + PacketIO.stringSize(e.getValue());
         }
      }
      if (this.longParams != null) {
         size += VarInt.size(this.longParams.size());
         for (Map.Entry<String, Long> e : this.longParams.entrySet()) {
            size += PacketIO.stringSize(e.getKey()) + 8;
         }
      }
      if (this.doubleParams != null) {
         size += VarInt.size(this.doubleParams.size());
         for (Map.Entry<String, Double> e : this.doubleParams.entrySet()) {
            size += PacketIO.stringSize(e.getKey()) + 8;
         }
      }
      if (this.boolParams != null) {
         size += VarInt.size(this.boolParams.size());
         for (Map.Entry<String, Boolean> e : this.boolParams.entrySet()) {
            size += PacketIO.stringSize(e.getKey()) + 1;
         }
      }
      if (this.messageParams != null) {
         size += VarInt.size(this.messageParams.size());
         for (Map.Entry<String, FormattedMessage> e : this.messageParams.entrySet()) {
            size += PacketIO.stringSize(e.getKey()) + e.getValue().computeSize();
         }
      }

      return size;
   }

   /**
    * Makes a deep copy: the children array, every map and the color are new objects. Only Strings
    * and boxed values, which are immutable, are shared.
    */
   @Override
   public FormattedMessage clone() {
      FormattedMessage copy = new FormattedMessage();
      copy.rawText = this.rawText;
      copy.messageId = this.messageId;
      // Each child is cloned recursively, so nested arrays and maps are not shared with the
      // source.
      copy.children = this.children != null ? Arrays.stream(this.children).map(item -> item.clone()).toArray(FormattedMessage[]::new) : null;
      // A copy of each map is enough here, because its keys and values are immutable String, Long,
      // Double or Boolean objects.
      copy.stringParams = this.stringParams != null ? new LinkedHashMap<>(this.stringParams) : null;
      copy.longParams = this.longParams != null ? new LinkedHashMap<>(this.longParams) : null;
      copy.doubleParams = this.doubleParams != null ? new LinkedHashMap<>(this.doubleParams) : null;
      copy.boolParams = this.boolParams != null ? new LinkedHashMap<>(this.boolParams) : null;
      if (this.messageParams != null) {
         // The message values are cloned one by one into a new LinkedHashMap, which keeps the
         // source's iteration order.
         Map<String, FormattedMessage> m = new LinkedHashMap<>();
         for (Map.Entry<String, FormattedMessage> e : this.messageParams.entrySet()) {
            m.put(e.getKey(), e.getValue().clone());
         }

         copy.messageParams = m;
      }
      copy.color = this.color != null ? this.color.clone() : null;
      copy.bold = this.bold;
      copy.italic = this.italic;
      copy.monospace = this.monospace;
      copy.underlined = this.underlined;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof FormattedMessage other)) {
         return false;
      } else {
         // Arrays.equals compares children element by element, recursing into this method.
         // Map.equals ignores iteration order, so two equal messages can still serialize to
         // different bytes if their maps were filled in different orders.
         return Objects.equals(this.rawText, other.rawText)
            && Objects.equals(this.messageId, other.messageId)
            && Arrays.equals(this.children, other.children)
            && Objects.equals(this.stringParams, other.stringParams)
            && Objects.equals(this.longParams, other.longParams)
            && Objects.equals(this.doubleParams, other.doubleParams)
            && Objects.equals(this.boolParams, other.boolParams)
            && Objects.equals(this.messageParams, other.messageParams)
            && Objects.equals(this.color, other.color)
            && this.bold == other.bold
            && this.italic == other.italic
            && this.monospace == other.monospace
            && this.underlined == other.underlined;
      }
   }

   @Override
   public int hashCode() {
      // Hashes the same fields that equals compares, using Arrays.hashCode for children to match
      // Arrays.equals, so equal messages always get equal hashes.
      int result = 1;
      result = 31 * result + Objects.hashCode(this.rawText);
      result = 31 * result + Objects.hashCode(this.messageId);
      result = 31 * result + Arrays.hashCode(this.children);
      result = 31 * result + Objects.hashCode(this.stringParams);
      result = 31 * result + Objects.hashCode(this.longParams);
      result = 31 * result + Objects.hashCode(this.doubleParams);
      result = 31 * result + Objects.hashCode(this.boolParams);
      result = 31 * result + Objects.hashCode(this.messageParams);
      result = 31 * result + Objects.hashCode(this.color);
      result = 31 * result + Objects.hashCode(this.bold);
      result = 31 * result + Objects.hashCode(this.italic);
      result = 31 * result + Objects.hashCode(this.monospace);
      result = 31 * result + Objects.hashCode(this.underlined);
      return result;
   }
}
