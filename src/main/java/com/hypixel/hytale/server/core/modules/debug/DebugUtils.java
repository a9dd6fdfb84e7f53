/*
 * Builds debug display packets, either a positioned text or a ring segment, and writes the same
 * packet object to the packet handler of each player in the given world at the moment of the call.
 * Players who join the world later never receive it.
 */
package com.hypixel.hytale.server.core.modules.debug;

import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.player.DisplayDebugDonut;
import com.hypixel.hytale.protocol.packets.player.DisplayDebugText;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;

import javax.annotation.Nonnull;

import org.joml.Matrix4d;
import org.joml.Vector3f;

/**
 * Shows debug shapes to every player in a world.
 */
public final class DebugUtils {
   private DebugUtils() {
   }

   /**
    * Shows the text, placed by the matrix, for time seconds; flags as in {@link DisplayDebugText}.
    */
   public static void addText(
      @Nonnull World world, @Nonnull Matrix4d matrix, @Nonnull String text, @Nonnull Vector3f color, float opacity, float time, int flags
   ) {
      // JOML's Matrix4d.get(float[]) fills the 16 floats in column-major order. The color is
      // copied, so the caller may change its vector afterwards without affecting the packet.
      send(world, new DisplayDebugText(matrix.get(new float[16]), new Vector3f(color), opacity, time, flags, text));
   }

   /**
    * Shows a ring segment around the position for time seconds; see {@link DisplayDebugDonut}.
    */
   public static void addDonut(
      @Nonnull World world,
      double x,
      double y,
      double z,
      double outerRadius,
      double innerRadius,
      double height,
      double heading,
      double angle,
      @Nonnull Vector3f color,
      float opacity,
      float time,
      int flags
   ) {
      // The position stays double, while the radii, height and angles are narrowed to float for
      // the packet.
      send(
         world,
         new DisplayDebugDonut(
            x, y, z, (float)outerRadius, (float)innerRadius, (float)height, (float)heading, (float)angle, new Vector3f(color), opacity, time, flags
         )
      );
   }

   private static void send(@Nonnull World world, @Nonnull Packet packet) {
      for (PlayerRef playerRef : world.getPlayerRefs()) {
         playerRef.getPacketHandler().write(packet);
      }
   }
}
