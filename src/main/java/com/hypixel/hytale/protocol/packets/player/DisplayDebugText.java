/*
 * Carries one debug text shape to the client as packet 114. It is a fixed 88-byte block followed
 * at once by the text as a VarInt-prefixed string, with 4096 as the limit passed to the string
 * reader and writer. toObject checks that at least 89 bytes fit, reads the matrix, colour,
 * opacity, time and flags at fixed offsets, then reads the text and moves the cursor past it.
 * serialize writes the same fields in the same order and returns 88 plus the text's encoded size,
 * which is what computeSize gives.
 */
package com.hypixel.hytale.protocol.packets.player;

import com.hypixel.hytale.protocol.NetworkChannel;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.ReadCursor;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;
import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3f;

/**
 * Shows a debug text shape for a while: the matrix places, turns and scales the text in the world. Flag 1 fades it
 * out over its time, flag 8 keeps it from turning to face the camera.
 */
public class DisplayDebugText implements Packet, ToClientPacket {
   public static final int PACKET_ID = 114;
   public static final boolean IS_COMPRESSED = false;
   public static final int NULLABLE_BIT_FIELD_SIZE = 0;
   /**
    * The 16 matrix floats (column-major) at 0, the colour at 64, opacity at 76, time at 80 and flags at 84. The text
    * follows at 88 with no offset slot.
    */
   public static final int FIXED_BLOCK_SIZE = 88;
   public static final int VARIABLE_FIELD_COUNT = 1;
   public static final int VARIABLE_BLOCK_START = 88;
   public static final int MAX_SIZE = 16475;
   @Nonnull
   public float[] matrix = new float[16];
   @Nonnull
   public Vector3f color = new Vector3f();
   public float opacity;
   public float time;
   public int flags;
   @Nonnull
   public String text = "";

   @Override
   public int getId() {
      return PACKET_ID;
   }

   @Nonnull
   @Override
   public NetworkChannel getChannel() {
      return NetworkChannel.Default;
   }

   public DisplayDebugText() {
   }

   public DisplayDebugText(@Nonnull float[] matrix, @Nonnull Vector3f color, float opacity, float time, int flags, @Nonnull String text) {
      this.matrix = matrix;
      this.color = color;
      this.opacity = opacity;
      this.time = time;
      this.flags = flags;
      this.text = text;
   }

   public static void requireBounds(@Nonnull MemorySegment mem, int offset) {
      if (offset < 0) {
         throw ProtocolException.invalidOffset("DisplayDebugText", offset, (int)mem.byteSize());
      } else {
         // 89 is the 88 fixed bytes plus the smallest text prefix, one byte for an empty string.
         long needed = offset + 89L;
         if (needed > mem.byteSize()) {
            throw ProtocolException.bufferTooSmall("DisplayDebugText", (int)Math.min(needed, 2147483647L), (int)mem.byteSize());
         }
      }
   }

   @Nonnull
   public static DisplayDebugText toObject(@Nonnull MemorySegment mem) {
      return toObject(mem, 0, null);
   }

   @Nonnull
   public static DisplayDebugText toObject(@Nonnull MemorySegment mem, int offset) {
      return toObject(mem, offset, null);
   }

   @Nonnull
   public static DisplayDebugText toObject(@Nonnull MemorySegment mem, int offset, @Nullable ReadCursor cursor) {
      requireBounds(mem, offset);
      // The fresh object's default 16-float array is filled below, so no new array is made here.
      DisplayDebugText result = new DisplayDebugText();
      for (int i = 0; i < 16; i++) {
         // Entry i sits at offset + 4i, so entry 15 ends at offset + 64, where the colour begins.
         result.matrix[i] = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + i * 4), "Matrix");
      }

      result.color = (Vector3f)PacketIO.requireFinite(PacketIO.readVector3f(mem, offset + 64), "Color");
      result.opacity = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 76), "Opacity");
      result.time = PacketIO.requireFinite(mem.get(PacketIO.PROTO_FLOAT, offset + 80), "Time");
      result.flags = mem.get(PacketIO.PROTO_INT, offset + 84);
      int off = offset + 88;
      long textPacked = VarInt.getWithLength(mem, off);
      result.text = PacketIO.readVarString("Text", mem, off, 0, 4096, textPacked);
      // Moves past the prefix and the text bytes: a 2-byte text with a 1-byte prefix leaves off at
      // offset + 91.
      off += (int)textPacked + (int)(textPacked >>> 32);
      if (cursor != null) {
         cursor.position = off;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      // Writes with no bounds check, so mem needs computeSize() bytes from offset, and matrix
      // needs at least 16 entries or this loop throws.
      for (int i = 0; i < 16; i++) {
         mem.set(PacketIO.PROTO_FLOAT, offset + i * 4, PacketIO.requireFinite(this.matrix[i], "Matrix"));
      }

      PacketIO.writeVector3f(mem, offset + 64, PacketIO.requireFinite(this.color, "Color"));
      mem.set(PacketIO.PROTO_FLOAT, offset + 76, PacketIO.requireFinite(this.opacity, "Opacity"));
      mem.set(PacketIO.PROTO_FLOAT, offset + 80, PacketIO.requireFinite(this.time, "Time"));
      mem.set(PacketIO.PROTO_INT, offset + 84, this.flags);
      // Uses the same 4096 limit as toObject.
      return 88 + PacketIO.writeVarString(mem, offset + 88, this.text, 4096);
   }

   @Override
   public int computeSize() {
      return 88 + PacketIO.stringSize(this.text);
   }

   @Override
   public DisplayDebugText clone() {
      // Copies the matrix and the colour so the clone changes apart from this object; the text
      // string is shared.
      return new DisplayDebugText(this.matrix.clone(), new Vector3f(this.color), this.opacity, this.time, this.flags, this.text);
   }

   @Override
   public boolean equals(Object obj) {
      if (this == obj) {
         return true;
      } else if (!(obj instanceof DisplayDebugText other)) {
         return false;
      } else {
         return Arrays.equals(this.matrix, other.matrix)
            && this.color.equals(other.color)
            && this.opacity == other.opacity
            && this.time == other.time
            && this.flags == other.flags
            && this.text.equals(other.text);
      }
   }

   @Override
   public int hashCode() {
      // Adds Arrays.hashCode of the matrix to the hash of the other fields, so the matrix contents
      // count, as they do through Arrays.equals in equals.
      return 31 * Objects.hash(this.color, this.opacity, this.time, this.flags, this.text) + Arrays.hashCode(this.matrix);
   }
}
