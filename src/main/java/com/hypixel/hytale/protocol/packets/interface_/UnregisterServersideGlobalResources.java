/*
 * Carries a list of file path strings to the client, encoded as a VarInt element count followed by
 * each path as a VarInt-length-prefixed string, with no fixed block and no nullable bits.
 * serialize writes that layout and computeSize predicts its byte length. getFilePaths and toObject
 * read it back from a MemorySegment, rejecting malformed VarInts, counts above 256 and buffers too
 * short for the count. toObject can also move a caller's ReadCursor past the bytes it consumed.
 */
package com.hypixel.hytale.protocol.packets.interface_;

import com.hypixel.hytale.protocol.NetworkChannel;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UnregisterServersideGlobalResources implements Packet, ToClientPacket {
   public static final int PACKET_ID = 265;
   public static final boolean IS_COMPRESSED = false;
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   public static final int FIXED_BLOCK_SIZE = 0;
   public static final int VARIABLE_FIELD_COUNT = 1;
   public static final int VARIABLE_BLOCK_START = 0;
   public static final int MAX_SIZE = 1677721600;
   /**
    * Defaults to an empty array, so a packet built with the no-arg constructor serializes as a
    * single zero count.
    */
   @Nonnull
   public String[] filePaths = new String[0];

   @Override
   public int getId() {
      return 265;
   }

   @Override
   public NetworkChannel getChannel() {
      return NetworkChannel.Default;
   }

   public UnregisterServersideGlobalResources() {
   }

   public UnregisterServersideGlobalResources(@Nonnull String[] filePaths) {
      this.filePaths = filePaths;
   }

   /**
    * Shares the other packet's array reference rather than copying it, unlike clone, so later
    * element writes through either packet affect both.
    */
   public UnregisterServersideGlobalResources(@Nonnull UnregisterServersideGlobalResources other) {
      this.filePaths = other.filePaths;
   }

   /**
    * With a zero-size fixed block, needed equals offset, so this only rejects negative offsets and
    * offsets past the segment end.
    */
   public static void requireBounds(MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("UnregisterServersideGlobalResources", offset, (int)mem.byteSize());
      } else {
         long needed = (long)offset + 0L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("UnregisterServersideGlobalResources", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   public static String[] getFilePaths(MemorySegment mem) {
      return getFilePaths(mem, 0);
   }

   public static String[] getFilePaths(MemorySegment mem, int offset) {
      int off = offset + 0;
      // The low 32 bits hold the decoded count and the high 32 bits hold how many bytes the VarInt
      // itself took; -1 marks an unreadable VarInt.
      long packed = VarInt.getWithLength(mem, off);
      if (packed == -1L) {
         throw ProtocolException.invalidVarInt("FilePaths");
      } else {
         int len = (int)packed;
         if (len > 256) {
            throw ProtocolException.arrayTooLong("FilePaths", len, 256);
         } else {
            int lenOffset = (int)(packed >>> 32);
            // Cheap lower bound assuming at least one byte per element: a one-byte prefix with
            // count 3 at offset 0 needs 4 bytes, so a 3-byte segment is rejected before any string
            // is read.
            if (off + lenOffset + len > mem.byteSize()) {
               throw ProtocolException.bufferTooSmall("FilePaths", Math.min(off + lenOffset + len, 2147483647), (int)mem.byteSize());
            } else {
               off += lenOffset;
               String[] data = new String[len];

               for (int i = 0; i < len; i++) {
                  long sp = VarInt.getWithLength(mem, off);
                  data[i] = PacketIO.readVarString("FilePaths", mem, off, 0, 4096000, sp);
                  // Advances past the string by its prefix value plus the prefix width, e.g. a
                  // length of 5 with a one-byte prefix moves off forward by 6.
                  off += (int)sp + (int)(sp >>> 32);
               }

               return data;
            }
         }
      }
   }

   public static UnregisterServersideGlobalResources toObject(MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   public static UnregisterServersideGlobalResources toObject(MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   /**
    * Repeats the getFilePaths decoding inline so it can also report where the variable data ended.
    */
   public static UnregisterServersideGlobalResources toObject(MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      int varBase = offset + 0;
      int varPos = 0;
      int off = varBase + varPos;
      long packed = VarInt.getWithLength(mem, off);
      if (packed == -1L) {
         throw ProtocolException.invalidVarInt("FilePaths");
      } else {
         int len = (int)packed;
         if (len > 256) {
            throw ProtocolException.arrayTooLong("FilePaths", len, 256);
         } else {
            int lenOffset = (int)(packed >>> 32);
            if (off + lenOffset + len > mem.byteSize()) {
               throw ProtocolException.bufferTooSmall("FilePaths", Math.min(off + lenOffset + len, 2147483647), (int)mem.byteSize());
            } else {
               off += lenOffset;
               String[] v0 = new String[len];

               for (int i = 0; i < len; i++) {
                  long sp = VarInt.getWithLength(mem, off);
                  v0[i] = PacketIO.readVarString("FilePaths", mem, off, 0, 4096000, sp);
                  off += (int)sp + (int)(sp >>> 32);
               }

               // varPos becomes the total bytes consumed, measured from varBase.
               varPos = off - varBase;
               UnregisterServersideGlobalResources result = new UnregisterServersideGlobalResources(v0);
               if (cursor != null) {
                  // Lets a caller reading consecutive structures continue right after this
                  // packet's last string.
                  cursor.position = varBase + varPos;
               }

               return result;
            }
         }
      }
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      int varOffset = offset + 0;
      // Enforces the same 256-element limit the reader applies, so anything serialized here can be
      // decoded.
      if (this.filePaths.length > 256) {
         throw ProtocolException.arrayTooLong("FilePaths", this.filePaths.length, 256);
      } else {
         varOffset += VarInt.set(mem, varOffset, this.filePaths.length);
         int filePathsValueOffset = 0;

         for (int ix = 0; ix < this.filePaths.length; ix++) {
            // Strings are written back to back after the count; each write returns its byte
            // length, which sets where the next string starts.
            filePathsValueOffset += PacketIO.writeVarString(mem, varOffset + filePathsValueOffset, this.filePaths[ix], 4096000);
         }

         varOffset += filePathsValueOffset;
         // Returns the bytes written, count prefix included, relative to the starting offset.
         return varOffset - offset;
      }
   }

   @Override
   public int computeSize() {
      int size = 0;
      int filePathsSize = 0;

      for (String elem : this.filePaths) {
         filePathsSize += PacketIO.stringSize(elem);
      }

      return size + (VarInt.size(this.filePaths.length) + filePathsSize);
   }

   @Override
   public UnregisterServersideGlobalResources clone() {
      UnregisterServersideGlobalResources copy = new UnregisterServersideGlobalResources();
      // Copies the array so element changes on the copy leave this packet's array untouched, while
      // the String objects themselves are shared.
      copy.filePaths = Arrays.copyOf(this.filePaths, this.filePaths.length);
      return copy;
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else {
         // Compares path arrays element by element, so two packets with equal paths in the same
         // order are equal.
         return !(obj instanceof UnregisterServersideGlobalResources other) ? false : Arrays.equals(this.filePaths, other.filePaths);
      }
   }

   @Override
   public int hashCode() {
      int result = 1;
      // Built from the array's contents, matching the content-based equality in equals.
      return 31 * result + Arrays.hashCode(this.filePaths);
   }
}
