/*
 * Base type for the entity stat update variants; it holds the predictable flag they share and maps
 * each variant to a numeric type id from 0 to 9. Decoding reads a VarInt type id, then hands the
 * bytes after it to the matching subtype's toObject. Encoding writes the id from getTypeId before
 * the subtype's own body. The switch in toObject and the chain in getTypeId must give each subtype
 * the same number, or a written update would decode as a different variant.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class EntityStatUpdate {
   public static final int MAX_SIZE = 1677721605;
   /**
    * Shared by every variant; the subtypes shown here write it as the first byte of their body.
    */
   public boolean predictable;

   public EntityStatUpdate() {
   }

   public static EntityStatUpdate toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   public static EntityStatUpdate toObject(@Nonnull MemorySegment mem, int base) {
      return toObject(mem, base, null);
   }

   public static EntityStatUpdate toObject(@Nonnull MemorySegment mem, int base, @Nullable ReadCursor cur) {
      long typeIdPacked = VarInt.getWithLength(mem, base);
      int typeId = (int) typeIdPacked;
      int typeIdLen = (int) (typeIdPacked >>> 32);
      // A cursor is created when none is passed, so enterNested and exitNested always have one to
      // work on; in that case the final position is not visible to the caller.
      ReadCursor walkCursor = cur != null ? cur : new ReadCursor();
      walkCursor.enterNested("EntityStatUpdate");
      EntityStatUpdate update;
      try {
         switch (typeId) {
            case 0:
               // Each subtype starts right after the type id prefix. With a one-byte prefix, id 7
               // decodes a reset update from base + 1.
               update = EntityStatInitUpdate.toObject(mem, base + typeIdLen, walkCursor);
               return update;
            case 1:
               update = EntityStatPutModifierUpdate.toObject(mem, base + typeIdLen, walkCursor);
               return update;
            case 2:
               update = EntityStatRemoveModifierUpdate.toObject(mem, base + typeIdLen, walkCursor);
               return update;
            case 3:
               update = EntityStatAddUpdate.toObject(mem, base + typeIdLen, walkCursor);
               return update;
            case 4:
               update = EntityStatSetUpdate.toObject(mem, base + typeIdLen, walkCursor);
               return update;
            case 5:
               update = EntityStatMinimizeUpdate.toObject(mem, base + typeIdLen, walkCursor);
               return update;
            case 6:
               update = EntityStatMaximizeUpdate.toObject(mem, base + typeIdLen, walkCursor);
               return update;
            case 7:
               update = EntityStatResetUpdate.toObject(mem, base + typeIdLen, walkCursor);
               return update;
            case 8:
               update = EntityStatMinUpdate.toObject(mem, base + typeIdLen, walkCursor);
               return update;
            case 9:
               update = EntityStatMaxUpdate.toObject(mem, base + typeIdLen, walkCursor);
               return update;
         }

         // Reached for any id with no case above; the finally block still runs exitNested.
         throw ProtocolException.unknownPolymorphicType("EntityStatUpdate", typeId);
      } finally {
         // Runs on success, on an unknown id and when a subtype throws, so every enterNested on a
         // shared cursor is matched.
         walkCursor.exitNested();
      }
   }

   /**
    * Must mirror the decode switch. A subtype missing from this chain throws IllegalStateException
    * instead of being written with a wrong id.
    */
   public int getTypeId() {
      if (this instanceof EntityStatInitUpdate) {
         return 0;
      } else if (this instanceof EntityStatPutModifierUpdate) {
         return 1;
      } else if (this instanceof EntityStatRemoveModifierUpdate) {
         return 2;
      } else if (this instanceof EntityStatAddUpdate) {
         return 3;
      } else if (this instanceof EntityStatSetUpdate) {
         return 4;
      } else if (this instanceof EntityStatMinimizeUpdate) {
         return 5;
      } else if (this instanceof EntityStatMaximizeUpdate) {
         return 6;
      } else if (this instanceof EntityStatResetUpdate) {
         return 7;
      } else if (this instanceof EntityStatMinUpdate) {
         return 8;
      } else if (this instanceof EntityStatMaxUpdate) {
         return 9;
      } else {
         throw new IllegalStateException("Unknown subtype: " + this.getClass().getName());
      }
   }

   public abstract int serialize(@Nonnull MemorySegment mem, int base);

   public abstract int computeSize();

   /**
    * Writes the id first and the body directly after it, and returns the total. For example, a
    * reset update gives 1 + 1 = 2 when id 7 takes one VarInt byte.
    */
   public int serializeWithTypeId(@Nonnull MemorySegment mem, int base) {
      int len = VarInt.set(mem, base, this.getTypeId());
      return len + this.serialize(mem, base + len);
   }

   /**
    * Must agree with serializeWithTypeId, so a caller can allocate exactly the bytes it will
    * write.
    */
   public int computeSizeWithTypeId() {
      return VarInt.size(this.getTypeId()) + this.computeSize();
   }
}
