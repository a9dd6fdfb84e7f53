/*
 * Runs the debug shape text command for a player on an unstarted world and checks the
 * DisplayDebugText packet it sends. The server's command manager handles the command line.
 * consumeTaskQueue then runs the world's queued tasks, which puts the packet in the player's list.
 * The test checks the packet's text, flags and time, the origin and scale of its transform matrix,
 * and the range of its color.
 */
package com.hypixel.hytale.server.core.modules.debug.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.protocol.Packet;
import com.hypixel.hytale.protocol.packets.player.DisplayDebugText;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.io.PacketHandler;
import com.hypixel.hytale.server.core.modules.debug.DebugPlugin;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.plugin.PluginManager;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.WorldConfig;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.joml.Matrix4f;
import org.joml.Vector3d;
import org.joml.Vector3f;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DebugShapeTextCommandTest {
   @TempDir
   Path dir;

   @Test
   void textIsPlacedThreeUnitsAlongTheLookAtHalfSize() throws Exception {
      HytaleServer server = new HytaleServer(this.dir.resolve("config.json"));
      PluginManager plugins = new PluginManager();
      plugins.setup(List.of(EntityModule.class, DebugPlugin.class));
      try {
         World world = new World("test", this.dir, new WorldConfig());
         List<Packet> sent = new ArrayList<>();
         PlayerRef playerRef = new PlayerRef(UUID.randomUUID(), "steve", new PacketHandler(sent::add));
         Holder<EntityStore> holder = EntityStore.REGISTRY.newHolder();
         holder.addComponent(PlayerRef.getComponentType(), playerRef);
         holder.addComponent(TransformComponent.getComponentType(), new TransformComponent(new Vector3d(10.0, 64.0, -5.0), new Rotation3f()));
         // Yawed a quarter turn, so the look direction -Z becomes -X.
         holder.addComponent(HeadRotation.getComponentType(), new HeadRotation(new Rotation3f(0.0F, (float)(Math.PI / 2), 0.0F)));
         playerRef.setReference(world.getEntityStore().getStore().addEntity(holder, AddReason.SPAWN));
         world.addPlayer(playerRef);

         // The pipe in the argument becomes a line break in the sent text.
         server.getCommandManager().handleCommand(playerRef, "debug shape text hello|world --fade --no-billboard");
         // The world was never started, so its queued tasks are run here on the test thread before
         // the packet is looked for.
         world.consumeTaskQueue();
         DisplayDebugText text = (DisplayDebugText)sent.stream().filter(DisplayDebugText.class::isInstance).findFirst().orElseThrow();
         assertEquals("hello\nworld", text.text);
         // 9 is the flags value this command line produces with --fade and --no-billboard.
         assertEquals(9, text.flags);
         assertEquals(30.0F, text.time);
         Matrix4f matrix = new Matrix4f().set(text.matrix);
         // Transforming the origin gives the text's position. The player at (10, 64, -5) looks
         // along -X, so three units ahead is (7, 64, -5).
         Vector3f origin = matrix.transformPosition(new Vector3f());
         assertTrue(origin.distance(7.0F, 64.0F, -5.0F) < 1.0E-4F, origin.toString());
         // Half size shows as a scale of 0.5 on the matrix.
         assertEquals(0.5F, matrix.getScale(new Vector3f()).x, 1.0E-6F);
         // Only the range of each color channel is fixed: at least 0.5 and below 1.0.
         for (float channel : new float[]{text.color.x, text.color.y, text.color.z}) {
            assertTrue(channel >= 0.5F && channel < 1.0F);
         }
      } finally {
         plugins.shutdown();
      }
   }
}
