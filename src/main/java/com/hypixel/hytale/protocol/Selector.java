/*
 * Decodes and encodes a polymorphic selector as a VarInt type id followed by the subtype's own
 * bytes. toObject reads the id and hands the body offset and a cursor to the subtype decoder.
 * serializeWithTypeId and computeSizeWithTypeId do the writing and the sizing, taking the id from
 * getTypeId, so the two id tables must agree.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The shape an interaction picks its targets in. Each encoding is a VarInt type id followed by the
 * shape's own layout; the ids in toObject and getTypeId must stay in step.
 */
public abstract class Selector {
   public static final int MAX_SIZE = 1677721605;

   public Selector() {
   }

   @Nonnull
   public static Selector toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static Selector toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static Selector toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      long typeIdPacked = VarInt.getWithLength(mem, offset);
      int typeId = (int)typeIdPacked;
      // The high 32 bits of the packed VarInt hold its byte count, so the body starts right after
      // the id; a one-byte id 0 at offset 10 puts the body at 11.
      int body = offset + (int)(typeIdPacked >>> 32);
      // A caller's cursor is reused when given, so nested selectors count against one depth limit;
      // enterNested throws once 64 levels are open.
      ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
      walkCursor.enterNested("Selector");

      try {
         return switch (typeId) {
            case 0 -> DonutSelector.toObject(mem, body, walkCursor);
            // A malformed id VarInt comes back as -1 and also ends here.
            default -> throw ProtocolException.unknownPolymorphicType("Selector", typeId);
         };
      } finally {
         // Runs on success and on a throw alike, so the depth always drops back for the next value
         // at this level.
         walkCursor.exitNested();
      }
   }

   public int getTypeId() {
      if (this instanceof DonutSelector) {
         return 0;
      } else {
         throw new IllegalStateException("Unknown subtype: " + this.getClass().getName());
      }
   }

   public abstract int serialize(@Nonnull MemorySegment mem, int offset);

   public abstract int computeSize();

   @Override
   public abstract Selector clone();

   /**
    * Returns the id bytes plus the body bytes, matching computeSizeWithTypeId; with id 0 that is 1
    * + computeSize().
    */
   public int serializeWithTypeId(@Nonnull MemorySegment mem, int offset) {
      int len = VarInt.set(mem, offset, this.getTypeId());
      return len + this.serialize(mem, offset + len);
   }

   public int computeSizeWithTypeId() {
      return VarInt.size(this.getTypeId()) + this.computeSize();
   }
}
