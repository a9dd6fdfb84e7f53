/*
 * Carries a camera sequence from server to client as one flags byte, a VarInt keyframe count, then
 * that many 70-byte keyframes back to back. toObject checks the count and the whole keyframe span
 * before building any objects. serialize writes the same layout, and computeSize gives the exact
 * byte count serialize produces.
 */
package com.hypixel.hytale.protocol.packets.camera;

import com.hypixel.hytale.protocol.EasingType;
import com.hypixel.hytale.protocol.NetworkChannel;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;
import com.hypixel.hytale.protocol.io.VarInt;

import java.lang.foreign.MemorySegment;

import javax.annotation.Nonnull;

/**
 * Plays a camera sequence on the client: keyframes the camera moves through one after the other, each over its
 * duration with its easing, either with a fixed rotation or looking at a point. The flags byte carries the sequence
 * options.
 */
public class PlayCameraSequence implements Packet, ToClientPacket {
   public static final int PACKET_ID = 280;
   public static final int FIXED_BLOCK_SIZE = 1;
   /**
    * Six doubles (48 bytes), five floats (20 bytes), then one easing byte and one lookAt byte: 48
    * + 20 + 2 = 70.
    */
   public static final int KEYFRAME_SIZE = 70;
   /**
    * Caps both the array toObject allocates and what serialize will write.
    */
   public static final int MAX_KEYFRAMES = 1024;
   public byte flags;
   @Nonnull
   public PlayCameraSequence.Keyframe[] keyframes = new PlayCameraSequence.Keyframe[0];

   public PlayCameraSequence() {
   }

   public PlayCameraSequence(byte flags, @Nonnull PlayCameraSequence.Keyframe[] keyframes) {
      this.flags = flags;
      this.keyframes = keyframes;
   }

   @Override
   public int getId() {
      return PACKET_ID;
   }

   @Nonnull
   @Override
   public NetworkChannel getChannel() {
      return NetworkChannel.Default;
   }

   @Nonnull
   public static PlayCameraSequence toObject(@Nonnull MemorySegment mem, int offset) {
      // Ensures the flags byte exists; the VarInt read below checks its own bounds and gives -1 if
      // it runs out.
      if (offset < 0 || offset + FIXED_BLOCK_SIZE > mem.byteSize()) {
         throw ProtocolException.bufferTooSmall("PlayCameraSequence", offset + FIXED_BLOCK_SIZE, (int) mem.byteSize());
      }

      PlayCameraSequence result = new PlayCameraSequence();
      result.flags = mem.get(PacketIO.PROTO_BYTE, offset);
      int off = offset + FIXED_BLOCK_SIZE;
      long count = VarInt.getWithLength(mem, off);
      if (count == -1L) {
         throw ProtocolException.invalidVarInt("Keyframes");
      }

      int length = (int) count;
      // Checked before the span check and the allocation, so a huge claimed count cannot force a
      // large array.
      if (length > MAX_KEYFRAMES) {
         throw ProtocolException.arrayTooLong("Keyframes", length, MAX_KEYFRAMES);
      }

      off += (int) (count >>> 32);
      // Long multiplication keeps the span from overflowing; 3 keyframes after a one-byte count
      // need offset + 2 + 210 bytes.
      if (off + (long) length * KEYFRAME_SIZE > mem.byteSize()) {
         throw ProtocolException.bufferTooSmall("Keyframes", (int) Math.min(off + (long) length * KEYFRAME_SIZE, Integer.MAX_VALUE), (int) mem.byteSize());
      }

      result.keyframes = new PlayCameraSequence.Keyframe[length];
      // The whole span was checked above, so every read in this loop stays in bounds.
      for (int i = 0; i < length; i++, off += KEYFRAME_SIZE) {
         PlayCameraSequence.Keyframe keyframe = new PlayCameraSequence.Keyframe();
         keyframe.x = mem.get(PacketIO.PROTO_DOUBLE, off);
         keyframe.y = mem.get(PacketIO.PROTO_DOUBLE, off + 8);
         keyframe.z = mem.get(PacketIO.PROTO_DOUBLE, off + 16);
         keyframe.lookAtX = mem.get(PacketIO.PROTO_DOUBLE, off + 24);
         keyframe.lookAtY = mem.get(PacketIO.PROTO_DOUBLE, off + 32);
         keyframe.lookAtZ = mem.get(PacketIO.PROTO_DOUBLE, off + 40);
         keyframe.pitch = mem.get(PacketIO.PROTO_FLOAT, off + 48);
         keyframe.yaw = mem.get(PacketIO.PROTO_FLOAT, off + 52);
         keyframe.roll = mem.get(PacketIO.PROTO_FLOAT, off + 56);
         keyframe.fov = mem.get(PacketIO.PROTO_FLOAT, off + 60);
         keyframe.duration = mem.get(PacketIO.PROTO_FLOAT, off + 64);
         // The easing byte goes through EasingType.fromValue; lookAt is true for any nonzero byte,
         // while serialize always writes 1 or 0.
         keyframe.easing = EasingType.fromValue(mem.get(PacketIO.PROTO_BYTE, off + 68));
         keyframe.lookAt = mem.get(PacketIO.PROTO_BYTE, off + 69) != 0;
         result.keyframes[i] = keyframe;
      }

      return result;
   }

   @Override
   public int serialize(@Nonnull MemorySegment mem, int offset) {
      // Checked before anything is written, so an oversized array leaves mem untouched.
      if (this.keyframes.length > MAX_KEYFRAMES) {
         throw ProtocolException.arrayTooLong("Keyframes", this.keyframes.length, MAX_KEYFRAMES);
      }

      // mem must already hold computeSize() bytes from offset; a MemorySegment write past its end
      // throws IndexOutOfBoundsException after the earlier bytes were written.
      mem.set(PacketIO.PROTO_BYTE, offset, this.flags);
      int off = offset + FIXED_BLOCK_SIZE;
      off += VarInt.set(mem, off, this.keyframes.length);
      for (PlayCameraSequence.Keyframe keyframe : this.keyframes) {
         mem.set(PacketIO.PROTO_DOUBLE, off, keyframe.x);
         mem.set(PacketIO.PROTO_DOUBLE, off + 8, keyframe.y);
         mem.set(PacketIO.PROTO_DOUBLE, off + 16, keyframe.z);
         mem.set(PacketIO.PROTO_DOUBLE, off + 24, keyframe.lookAtX);
         mem.set(PacketIO.PROTO_DOUBLE, off + 32, keyframe.lookAtY);
         mem.set(PacketIO.PROTO_DOUBLE, off + 40, keyframe.lookAtZ);
         mem.set(PacketIO.PROTO_FLOAT, off + 48, keyframe.pitch);
         mem.set(PacketIO.PROTO_FLOAT, off + 52, keyframe.yaw);
         mem.set(PacketIO.PROTO_FLOAT, off + 56, keyframe.roll);
         mem.set(PacketIO.PROTO_FLOAT, off + 60, keyframe.fov);
         mem.set(PacketIO.PROTO_FLOAT, off + 64, keyframe.duration);
         // Writes getValue() cast to a byte, the form toObject reads back through fromValue.
         mem.set(PacketIO.PROTO_BYTE, off + 68, (byte) keyframe.easing.getValue());
         mem.set(PacketIO.PROTO_BYTE, off + 69, (byte) (keyframe.lookAt ? 1 : 0));
         off += KEYFRAME_SIZE;
      }

      return off - offset;
   }

   @Override
   public int computeSize() {
      // Two keyframes give 1 + 1 + 140 = 142 bytes; 1024 need a two-byte count, so 1 + 2 + 71680 =
      // 71683.
      return FIXED_BLOCK_SIZE + VarInt.size(this.keyframes.length) + this.keyframes.length * KEYFRAME_SIZE;
   }

   /**
    * One keyframe: where the camera is once it ends, and its rotation then, or the point it looks at when lookAt is
    * set. A fov of 0 keeps the player's own.
    */
   public static class Keyframe {
      public double x;
      public double y;
      public double z;
      public double lookAtX;
      public double lookAtY;
      public double lookAtZ;
      /**
       * Declared among the fields here but stored last in each keyframe, at byte 69.
       */
      public boolean lookAt;
      public float pitch;
      public float yaw;
      public float roll;
      public float fov;
      public float duration;
      @Nonnull
      public EasingType easing = EasingType.Linear;
   }
}
