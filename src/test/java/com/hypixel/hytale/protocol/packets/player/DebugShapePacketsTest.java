package com.hypixel.hytale.protocol.packets.player;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.hypixel.hytale.protocol.RoundTrip;
import com.hypixel.hytale.protocol.io.PacketIO;
import com.hypixel.hytale.protocol.io.ProtocolException;

import java.lang.foreign.MemorySegment;

import org.joml.Matrix4d;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;

class DebugShapePacketsTest {
   @Test
   void debugShapesRoundTripAndRefuseNonFiniteValues() {
      float[] matrix = new Matrix4d().translate(1.0, 2.0, 3.0).rotateY(0.5).scale(0.5).get(new float[16]);
      RoundTrip.check(new DisplayDebugText(matrix, new Vector3f(0.5F, 0.75F, 1.0F), 1.0F, 30.0F, 9, "two\nlines"), DisplayDebugText::toObject);
      RoundTrip.check(
         new DisplayDebugDonut(1.0E7, -64.5, 3.25, 4.0F, 1.5F, 0.1F, 3.5F, 1.0F, new Vector3f(0.1F, 0.2F, 0.3F), 0.8F, 0.01F, 1), DisplayDebugDonut::toObject
      );

      MemorySegment mem = RoundTrip.encode(new DisplayDebugText());
      mem.set(PacketIO.PROTO_FLOAT, 76, Float.NaN);
      assertThrows(ProtocolException.class, () -> DisplayDebugText.toObject(mem));
      assertThrows(ProtocolException.class, () -> RoundTrip.encode(new DisplayDebugText(matrix, new Vector3f(Float.POSITIVE_INFINITY), 1.0F, 1.0F, 0, "")));
      MemorySegment donut = RoundTrip.encode(new DisplayDebugDonut());
      donut.set(PacketIO.PROTO_DOUBLE, 8, Double.NaN);
      assertThrows(ProtocolException.class, () -> DisplayDebugDonut.toObject(donut));
   }
}
