/*
 * Calls CinematicTeleport.play on the world thread of a BuiltinTestServer and inspects the first
 * PlayCameraSequence captured in server.sent. It then polls the player's TransformComponent until
 * the player reaches the destination.
 */
package com.hypixel.hytale.builtin.adventure.camera;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hypixel.hytale.builtin.BuiltinTestServer;
import com.hypixel.hytale.protocol.EasingType;
import com.hypixel.hytale.protocol.packets.camera.PlayCameraSequence;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;

import java.nio.file.Path;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A cinematic teleport sends the player the camera sequence of its path and moves the player mid-flight.
 */
class CinematicTeleportTest {
   @TempDir
   Path dir;

   @Test
   void flyoverSendsTheSequenceThenTeleports() throws Exception {
      try (BuiltinTestServer server = new BuiltinTestServer(this.dir, CameraPlugin.class)) {
         Vector3d destination = new Vector3d(10.5, 100.0, 0.5);
         server.onWorld(() -> {
            // onWorld takes a task that returns a value, so the void call is followed by return
            // null.
            CinematicTeleport.play(server.player, destination, CinematicPath.FLYOVER, CinematicTeleport.DEFAULT_ASCEND_HEIGHT);
            return null;
         });
         // Only the first captured sequence packet is checked; orElseThrow fails the test when
         // none was sent.
         PlayCameraSequence sequence = (PlayCameraSequence) server.sent.stream().filter(PlayCameraSequence.class::isInstance).findFirst().orElseThrow();
         assertEquals(7, sequence.flags);
         assertEquals(6, sequence.keyframes.length);
         // The apex is the ascend height above the higher eye; without an asset pack the player has the debug model, whose
         // eye is 1 block above the feet.
         assertEquals(128.0 + 1.0 + CinematicTeleport.DEFAULT_ASCEND_HEIGHT, sequence.keyframes[1].y, 1.0E-6);
         assertEquals(EasingType.SineOut, sequence.keyframes[4].easing);

         // The move lands after play returns, so the position is polled before the exact
         // assertion.
         BuiltinTestServer.await(() -> position(server).distance(destination) < 1.0E-6);
         assertEquals(0.0, position(server).distance(destination), 1.0E-6);
      }
   }

   private static Vector3d position(BuiltinTestServer server) {
      try {
         // The position is copied into a new vector on the world thread, so the caller gets a
         // value detached from the component.
         return server.onWorld(() -> new Vector3d(
            server.player.getReference().getStore().getComponent(server.player.getReference(), TransformComponent.getComponentType()).getPosition()
         ));
      } catch (Exception e) {
         // Checked exceptions from onWorld are wrapped so that this helper fits inside the await
         // lambda.
         throw new IllegalStateException(e);
      }
   }
}
