/*
 * Reads and writes an item-effects tooltip in a MemorySegment as a 4-byte float cooldown at the
 * record start, then, from offset+4, a VarInt element count followed by each FormattedMessage
 * encoding back to back. The static getters decode one field straight from memory, toObject
 * decodes the whole record, and serialize writes the same layout. computeSize adds up the parts
 * serialize writes.
 */
package com.hypixel.hytale.protocol;

import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Tooltip describing additional effects an item can trigger.
 */
public class ItemEffectsTooltip {
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 4;
   public static final int VARIABLE_FIELD_COUNT = 1;
   public static final int VARIABLE_BLOCK_START = 4;
   public static final int MAX_SIZE = 1677721600;
   @Nonnull
   public FormattedMessage[] effects = new FormattedMessage[0];
   /**
    * Lives in the fixed block at byte 0; both the decoders and serialize pass it through
    * PacketIO.requireFinite.
    */
   public float cooldownS;

   public ItemEffectsTooltip() {
   }

   public ItemEffectsTooltip(@Nonnull FormattedMessage[] effects, float cooldownS) {
      this.effects = effects;
      this.cooldownS = cooldownS;
   }

   /**
    * Copies references only, so the new tooltip shares the same effects array; clone gives
    * separate elements.
    */
   public ItemEffectsTooltip(@Nonnull ItemEffectsTooltip other) {
      this.effects = other.effects;
      this.cooldownS = other.cooldownS;
   }

   /**
    * Checks only the 4-byte fixed block. The needed size is capped at Integer.MAX_VALUE so the
    * long sum fits the exception's int argument; the effects are checked while they are decoded.
    */
   public static void requireBounds(MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("ItemEffectsTooltip", offset, (int)mem.byteSize());
      } else {
         long needed = (long)offset + 4L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall(
               "ItemEffectsTooltip", (int)Math.min(needed, 2147483647L), (int)mem.byteSize()
            );
         }
      }
   }

   public static FormattedMessage[] getEffects(MemorySegment mem) {
      return getEffects(mem, 0);
   }

   /**
    * Uses a private ReadCursor that each FormattedMessage.toObject call moves past the element it
    * read, so the next element starts there.
    */
   public static FormattedMessage[] getEffects(MemorySegment mem, int offset) {
      ReadCursor walkCursor = new ReadCursor();
      int off = offset + 4;
      // The packed long holds the count in its low 32 bits and the VarInt's own byte length in its
      // high 32 bits; -1 marks an unreadable VarInt.
      long packed = VarInt.getWithLength(mem, off);
      if (packed == -1L) {
         throw ProtocolException.invalidVarInt("Effects");
      } else {
         int len = (int)packed;
         if (len > 4096000) {
            throw ProtocolException.arrayTooLong("Effects", len, 4096000);
         } else {
            int lenOffset = (int)(packed >>> 32);
            // Rejects, before allocating, a count the segment cannot hold at 40 bytes per element;
            // e.g. a count of 3 at offset 4 with a 1-byte VarInt needs 4 + 1 + 120 = 125 bytes.
            if ((long)(off + lenOffset) + (long)len * 40L > mem.byteSize()) {
               throw ProtocolException.bufferTooSmall(
                  "Effects", (int)Math.min((long)(off + lenOffset) + (long)len * 40L, 2147483647L), (int)mem.byteSize()
               );
            } else {
               off += lenOffset;
               FormattedMessage[] data = new FormattedMessage[len];

               for (int i = 0; i < len; i++) {
                  data[i] = FormattedMessage.toObject(mem, off, walkCursor);
                  off = walkCursor.position;
               }

               return data;
            }
         }
      }
   }

   public static float getCooldownS(MemorySegment mem) {
      return getCooldownS(mem, 0);
   }

   public static float getCooldownS(MemorySegment mem, int offset) {
      return PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, (long)(offset + 0)), "CooldownS");
   }

   public static ItemEffectsTooltip toObject(MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   public static ItemEffectsTooltip toObject(MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   /**
    * A supplied cursor also serves as the walk cursor, and on success it is left just past the
    * last effect so a caller can read the next record; without one the end position is not
    * reported.
    */
   public static ItemEffectsTooltip toObject(MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 4;
      int varPos = 0;
      ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
      int off = varBase + varPos;
      long packed = VarInt.getWithLength(mem, off);
      if (packed == -1L) {
         throw ProtocolException.invalidVarInt("Effects");
      } else {
         int len = (int)packed;
         if (len > 4096000) {
            throw ProtocolException.arrayTooLong("Effects", len, 4096000);
         } else {
            int lenOffset = (int)(packed >>> 32);
            if ((long)(off + lenOffset) + (long)len * 40L > mem.byteSize()) {
               throw ProtocolException.bufferTooSmall(
                  "Effects", (int)Math.min((long)(off + lenOffset) + (long)len * 40L, 2147483647L), (int)mem.byteSize()
               );
            } else {
               off += lenOffset;
               FormattedMessage[] effects = new FormattedMessage[len];

               for (int i = 0; i < len; i++) {
                  effects[i] = FormattedMessage.toObject(mem, off, walkCursor);
                  off = walkCursor.position;
               }

               // varPos becomes the length of the variable block, so varBase + varPos is the first
               // byte after this record.
               varPos = off - varBase;
               ItemEffectsTooltip result = new ItemEffectsTooltip(effects, PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, (long)(offset + 0)), "CooldownS"));
               if (cursor != null) {
                  cursor.position = varBase + varPos;
               }

               return result;
            }
         }
      }
   }

   /**
    * Writes the cooldown, the count, then each element directly after the previous one, using each
    * returned length to place the next; returns 4 + the count's VarInt bytes + the element bytes.
    */
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      PacketIO.requireFinite(this.cooldownS, "CooldownS");
      mem.set(PacketIO.PROTO_FLOAT, (long)(offset + 0), this.cooldownS);
      int varOffset = offset + 4;
      if (this.effects.length > 4096000) {
         throw ProtocolException.arrayTooLong("Effects", this.effects.length, 4096000);
      } else {
         varOffset += VarInt.set(mem, varOffset, this.effects.length);
         int effectsValueOffset = 0;

         for (int i = 0; i < this.effects.length; i++) {
            effectsValueOffset += this.effects[i].serialize(mem, varOffset + effectsValueOffset);
         }

         varOffset += effectsValueOffset;
         return varOffset - offset;
      }
   }

   public int computeSize() {
      int size = 4;
      int effectsSize = 0;

      for (FormattedMessage elem : this.effects) {
         effectsSize += elem.computeSize();
      }

      size += VarInt.size(this.effects.length) + effectsSize;
      return size;
   }

   @Override
   public ItemEffectsTooltip clone() {
      ItemEffectsTooltip copy = new ItemEffectsTooltip();
      // Calls clone on every element and collects the results in a new array, unlike the copy
      // constructor.
      copy.effects = Arrays.stream(this.effects).map(e -> e.clone()).toArray(FormattedMessage[]::new);
      copy.cooldownS = this.cooldownS;
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof ItemEffectsTooltip other)) {
         return false;
      } else {
         // Compares effects element by element and the cooldown with ==; hashCode mixes the same
         // two fields.
         return Arrays.equals((Object[])this.effects, (Object[])other.effects) && this.cooldownS == other.cooldownS;
      }
   }

   @Override
   public int hashCode() {
      int result = 1;
      result = 31 * result + Arrays.hashCode((Object[])this.effects);
      return 31 * result + Float.hashCode(this.cooldownS);
   }
}
