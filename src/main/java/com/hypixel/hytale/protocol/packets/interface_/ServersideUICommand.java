/*
 * The base type of the commands that change a shown UI surface. toObject reads a VarInt type id
 * and hands the bytes after it to the matching subtype's reader. On the write side
 * serializeWithTypeId puts the id from getTypeId in front of the subtype's own serialize, and
 * computeSizeWithTypeId counts the same bytes. Subtypes supply the body layout, its size and a
 * clone.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A change the server makes to a shown UI surface. Each encoding is a VarInt type id followed by
 * the command's own layout; the ids in toObject and getTypeId must stay in step.
 */
public abstract class ServersideUICommand {
   public static final int MAX_SIZE = 1677721605;

   public ServersideUICommand() {
   }

   @Nonnull
   public static ServersideUICommand toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static ServersideUICommand toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static ServersideUICommand toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      // The low 32 bits of the packed value are the type id and the high 32 bits the VarInt's byte
      // count, so for type id 3 in one byte the body begins at offset+1.
      long typeIdPacked = VarInt.getWithLength(mem, offset);
      int typeId = (int)typeIdPacked;
      int body = offset + (int)(typeIdPacked >>> 32);
      ReadCursor walkCursor = cursor != null ? cursor : new ReadCursor();
      // Nesting is entered before dispatch and left in finally, so the cursor's depth is restored
      // even when a subtype reader throws. The subtype reader leaves the cursor's position at the
      // end of its body.
      walkCursor.enterNested("ServersideUICommand");

      try {
         return switch (typeId) {
            case 0 -> SetPropertyServersideUICommand.toObject(mem, body, walkCursor);
            case 1 -> SetElementPropertyServersideUICommand.toObject(mem, body, walkCursor);
            case 2 -> InsertCollectionItemServersideUICommand.toObject(mem, body, walkCursor);
            case 3 -> RemoveCollectionItemServersideUICommand.toObject(mem, body, walkCursor);
            default -> throw ProtocolException.unknownPolymorphicType("ServersideUICommand", typeId);
         };
      } finally {
         walkCursor.exitNested();
      }
   }

   public int getTypeId() {
      return switch (this) {
         case SetPropertyServersideUICommand c -> 0;
         case SetElementPropertyServersideUICommand c -> 1;
         case InsertCollectionItemServersideUICommand c -> 2;
         case RemoveCollectionItemServersideUICommand c -> 3;
         default -> throw new IllegalStateException("Unknown subtype: " + this.getClass().getName());
      };
   }

   public abstract int serialize(@Nonnull MemorySegment mem, int offset);

   public abstract int computeSize();

   @Override
   public abstract ServersideUICommand clone();

   public int serializeWithTypeId(@Nonnull MemorySegment mem, int offset) {
      // Returns the VarInt length plus the body length; computeSizeWithTypeId must give the same
      // total.
      int len = VarInt.set(mem, offset, this.getTypeId());
      return len + this.serialize(mem, offset + len);
   }

   public int computeSizeWithTypeId() {
      return VarInt.size(this.getTypeId()) + this.computeSize();
   }
}
