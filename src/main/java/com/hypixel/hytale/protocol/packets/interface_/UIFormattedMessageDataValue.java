/*
 * Carries one FormattedMessage as a UI data value with no fixed header of its own. The message is
 * encoded at the given offset, and reading, writing, sizing, copying and comparison all delegate
 * to FormattedMessage. toObject threads a ReadCursor through FormattedMessage.toObject to learn
 * where the message ended. It then hands that position back to the caller's cursor if one was
 * given.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.FormattedMessage;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;

import java.lang.foreign.MemorySegment;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * UI data value: a formatted message.
 */
public class UIFormattedMessageDataValue extends UIDataValue {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 0;
   public static final int VARIABLE_FIELD_COUNT = 1;
   public static final int VARIABLE_BLOCK_START = 0;
   public static final int MAX_SIZE = 1677721600;
   @Nonnull
   public FormattedMessage value = new FormattedMessage();

   public UIFormattedMessageDataValue() {
   }

   public UIFormattedMessageDataValue(@Nonnull FormattedMessage value) {
      this.value = value;
   }

   public UIFormattedMessageDataValue(@Nonnull UIFormattedMessageDataValue other) {
      // Shares the other instance's message object rather than copying it; use clone for an
      // independent copy.
      this.value = other.value;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("UIFormattedMessageDataValue", offset, (int)mem.byteSize());
      } else {
         // With no fixed block, this only rejects an offset beyond the end; an offset equal to
         // mem.byteSize() passes, leaving any further checks to FormattedMessage.toObject.
         long needed = offset + 0L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("UIFormattedMessageDataValue", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static UIFormattedMessageDataValue toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static UIFormattedMessageDataValue toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static UIFormattedMessageDataValue toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 0;
      int off = varBase;
      // A fresh cursor is made when the caller gives none, because the end of the message is read
      // back from the cursor's position after the call.
      ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
      FormattedMessage valueValue;
      valueValue = FormattedMessage.toObject(mem, off, walkCursor);
      off = walkCursor.position;

      UIFormattedMessageDataValue result = new UIFormattedMessageDataValue();
      result.value = valueValue;
      if (cursor != null) {
         // When the caller's cursor served as walkCursor it already holds this position, so the
         // assignment gives the same result either way.
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      int varOffset = offset + 0;
      varOffset += this.value.serialize(mem, varOffset);

      // Returns exactly the byte count FormattedMessage.serialize reported, which computeSize must
      // equal for a caller that sizes mem in advance.
      return varOffset - offset;
   }

   @Override
   public int computeSize() {
      int size = 0;
      size += this.value.computeSize();

      return size;
   }

   @Override
   public UIFormattedMessageDataValue clone() {
      UIFormattedMessageDataValue copy = new UIFormattedMessageDataValue();
      // Deep-copies the message through its clone, unlike the copy constructor, which shares it.
      copy.value = this.value.clone();
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof UIFormattedMessageDataValue other)) {
         return false;
      } else {
         return Objects.equals(this.value, other.value);
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(this.value);
   }
}
