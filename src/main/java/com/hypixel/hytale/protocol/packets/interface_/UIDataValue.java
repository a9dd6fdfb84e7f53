/*
 * Defines the base of the UI data value hierarchy and its tagged encoding: a VarInt type id
 * followed by the chosen subtype's own body. toObject reads the id, dispatches to that subtype's
 * toObject at the byte after the id, and leaves the end position in the shared cursor.
 * serializeWithTypeId and computeSizeWithTypeId do the reverse, prefixing each subtype's serialize
 * and computeSize result with the id from getTypeId. Subtypes handle only their bodies, so adding
 * a kind means adding a case with the same number to both switches.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A value of the server-side UI's data model. Each encoding is a VarInt type id followed by the
 * kind's own layout; the ids in toObject and getTypeId must stay in step.
 */
public abstract class UIDataValue {
   public static final int MAX_SIZE = 1677721605;

   public UIDataValue() {
   }

   @Nonnull
   public static UIDataValue toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static UIDataValue toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static UIDataValue toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      // The low 32 bits hold the id, and the high 32 bits hold how many bytes its VarInt took.
      long typeIdPacked = VarInt.getWithLength(mem, offset);
      int typeId = (int)typeIdPacked;
      int typeIdLen = (int)(typeIdPacked >>> 32);
      // Objects and lists nest further values, so depth is counted on the shared cursor.
      ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
      // Paired with exitNested in finally, so the depth is restored even when a subtype throws or
      // the id is unknown.
      walkCursor.enterNested("UIDataValue");

      try {
         // For a bool value with a one-byte id at offset 10, the body starts at 11 and the cursor
         // ends at 12.
         int body = offset + typeIdLen;
         return switch (typeId) {
            case 0 -> UIStringDataValue.toObject(mem, body, walkCursor);
            case 1 -> UIBoolDataValue.toObject(mem, body, walkCursor);
            case 2 -> UIByteDataValue.toObject(mem, body, walkCursor);
            case 3 -> UISByteDataValue.toObject(mem, body, walkCursor);
            case 4 -> UIShortDataValue.toObject(mem, body, walkCursor);
            case 5 -> UIUShortDataValue.toObject(mem, body, walkCursor);
            case 6 -> UIIntDataValue.toObject(mem, body, walkCursor);
            case 7 -> UIUIntDataValue.toObject(mem, body, walkCursor);
            case 8 -> UILongDataValue.toObject(mem, body, walkCursor);
            case 9 -> UIULongDataValue.toObject(mem, body, walkCursor);
            case 10 -> UIFloatDataValue.toObject(mem, body, walkCursor);
            case 11 -> UIDoubleDataValue.toObject(mem, body, walkCursor);
            case 12 -> UIEnumDataValue.toObject(mem, body, walkCursor);
            case 13 -> UIObjectDataValue.toObject(mem, body, walkCursor);
            case 14 -> UIListDataValue.toObject(mem, body, walkCursor);
            case 15 -> UIColorDataValue.toObject(mem, body, walkCursor);
            case 16 -> UICommandDataValue.toObject(mem, body, walkCursor);
            case 17 -> UIFormattedMessageDataValue.toObject(mem, body, walkCursor);
            // A malformed VarInt gives -1 and lands here too.
            default -> throw ProtocolException.unknownPolymorphicType("UIDataValue", typeId);
         };
      } finally {
         walkCursor.exitNested();
      }
   }

   public int getTypeId() {
      return switch (this) {
         case UIStringDataValue v -> 0;
         case UIBoolDataValue v -> 1;
         case UIByteDataValue v -> 2;
         case UISByteDataValue v -> 3;
         case UIShortDataValue v -> 4;
         case UIUShortDataValue v -> 5;
         case UIIntDataValue v -> 6;
         case UIUIntDataValue v -> 7;
         case UILongDataValue v -> 8;
         case UIULongDataValue v -> 9;
         case UIFloatDataValue v -> 10;
         case UIDoubleDataValue v -> 11;
         case UIEnumDataValue v -> 12;
         case UIObjectDataValue v -> 13;
         case UIListDataValue v -> 14;
         case UIColorDataValue v -> 15;
         case UICommandDataValue v -> 16;
         case UIFormattedMessageDataValue v -> 17;
         // Reached for a subclass missing from this list, so serializeWithTypeId and
         // computeSizeWithTypeId fail for it before anything is written.
         default -> throw new IllegalStateException("Unknown subtype: " + this.getClass().getName());
      };
   }

   /**
    * Writes only the body at offset, without the type id, and returns the body's length.
    */
   public abstract int serialize(@Nonnull MemorySegment mem, int offset);

   /**
    * Body length only; must equal what serialize returns.
    */
   public abstract int computeSize();

   @Override
   public abstract UIDataValue clone();

   /**
    * Writes the id first because toObject reads it first to pick the subtype; returns the id
    * length plus the body length.
    */
   public int serializeWithTypeId(@Nonnull MemorySegment mem, int offset) {
      int len = VarInt.set(mem, offset, this.getTypeId());
      return len + this.serialize(mem, offset + len);
   }

   public int computeSizeWithTypeId() {
      // For a color, this is the VarInt length of 15 plus 4.
      return VarInt.size(this.getTypeId()) + this.computeSize();
   }
}
