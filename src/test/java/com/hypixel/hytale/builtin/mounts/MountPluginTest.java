/*
 * Starts a test server with the interaction, collision, physics and mount modules. On the world
 * thread it spawns a bare entity and puts a MountedComponent on the player that points at it. It
 * then checks that the entity's MountedByComponent lists the player as a passenger. Finally it
 * feeds a serialized Dismount packet to the player's packet handler and waits until the player's
 * MountedComponent is gone and the passenger list is empty.
 */
package com.hypixel.hytale.builtin.mounts;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.BuiltinTestServer;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.MovementControllerType;
import com.hypixel.hytale.protocol.packets.interaction.Dismount;
import com.hypixel.hytale.server.core.modules.collision.CollisionModule;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.physics.PhysicsModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.lang.foreign.MemorySegment;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The player's Dismount takes it off the entity it rides.
 */
class MountPluginTest {
   @TempDir
   Path dir;

   @Test
   void dismountUnmountsThePlayer() throws Exception {
      try (BuiltinTestServer server = new BuiltinTestServer(this.dir, InteractionModule.class, CollisionModule.class, PhysicsModule.class, MountPlugin.class)) {
         Ref<EntityStore> player = server.player.getReference();
         Ref<EntityStore> mount = server.onWorld(() -> {
            Ref<EntityStore> ref = player.getStore().addEntity(EntityStore.REGISTRY.newHolder(), AddReason.SPAWN);
            // The test never adds a MountedByComponent to the mount, yet the next assertion reads
            // one that lists the player, so the reverse link must come from putting this
            // component.
            player.getStore().putComponent(player, MountedComponent.getComponentType(), new MountedComponent(ref, null, MovementControllerType.Mount, false));
            return ref;
         });
         assertTrue(server.onWorld(() -> mount.getStore().getComponent(mount, MountedByComponent.getComponentType()).getPassengers().contains(player)));

         // The packet is serialized at offset 0 into a 4-byte array-backed segment and handed to
         // the handler under its PACKET_ID, as if it had been received from the client.
         MemorySegment body = MemorySegment.ofArray(new byte[4]);
         new Dismount(-1).serialize(body, 0);
         server.player.getPacketHandler().handle(Dismount.PACKET_ID, body);
         // The dismount takes effect on the world thread after handle returns, so the test polls
         // until the component is removed.
         BuiltinTestServer.await(() -> this.mounted(server, player) == null);
         assertNull(this.mounted(server, player));
         assertTrue(server.onWorld(() -> mount.getStore().getComponent(mount, MountedByComponent.getComponentType()).getPassengers().isEmpty()));
      }
   }

   /**
    * Wraps checked exceptions in IllegalStateException so the helper can be used inside the await
    * condition; it returns null once the component is removed.
    */
   private MountedComponent mounted(BuiltinTestServer server, Ref<EntityStore> player) {
      try {
         return server.onWorld(() -> player.getStore().getComponent(player, MountedComponent.getComponentType()));
      } catch (Exception e) {
         throw new IllegalStateException(e);
      }
   }
}
