/*
 * Checks where the bed exit system puts a player after a Dismount packet. The test server is
 * loaded with the asset pack and the interaction, collision, physics, mount and beds modules. A
 * bed hitbox two blocks long and a matching block type are registered, and the world is generated
 * with a stone floor. Each round puts the player at a fixed spot in the bed, spawns a block mount
 * there, marks the player as mounted with a chosen controller type and sends Dismount. All rounds
 * share one world, so stone placed in one round stays for the next.
 */
package com.hypixel.hytale.builtin.beds.sleep.systems.player;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hypixel.hytale.builtin.BuiltinTestServer;
import com.hypixel.hytale.builtin.beds.BedsPlugin;
import com.hypixel.hytale.builtin.mounts.BlockMountComponent;
import com.hypixel.hytale.builtin.mounts.MountPlugin;
import com.hypixel.hytale.builtin.mounts.MountedComponent;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.protocol.MovementControllerType;
import com.hypixel.hytale.protocol.packets.interaction.Dismount;
import com.hypixel.hytale.server.core.asset.type.blockhitbox.BlockBoundingBoxes;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.modules.collision.CollisionModule;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.interaction.InteractionModule;
import com.hypixel.hytale.server.core.modules.physics.PhysicsModule;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.worldgen.TestWorldGen;

import java.lang.foreign.MemorySegment;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joml.Vector3d;
import org.joml.Vector3i;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The joined player, with the asset pack's Player model, who leaves a 1 x 2 bed by its Dismount lands on the free ring
 * cell nearest to where it lay, standing on the floor; a walled-in bed, or another kind of mount, leaves it in place.
 */
class FindBedExitSystemTest {
   /**
    * Where the player lies in the bed; rounds that must not move the player expect exactly this
    * position back.
    */
   private static final Vector3d IN_BED = new Vector3d(325.3, 5.6, 6.6);
   @TempDir
   Path dir;

   @Test
   void leavingABedMovesThePlayerToTheNearestFreeCellBesideIt() throws Exception {
      try (BuiltinTestServer server = new BuiltinTestServer(
         this.dir, Path.of("assets"), InteractionModule.class, CollisionModule.class, PhysicsModule.class, MountPlugin.class, BedsPlugin.class
      )) {
         // A 1 x 0.6 x 2 hitbox, so the bed at (325, 5, 6) covers z 6 and 7 at x 325, and its ring
         // of neighbouring cells runs over x 324..326 and z 5..8.
         BlockBoundingBoxes.getAssetStore().loadAssets(PluginManifest.CORE_GROUP, List.of(new BlockBoundingBoxes("Bed", new Box(0.0, 0.0, 0.0, 1.0, 0.6, 2.0))));
         // Sets the id and hitboxType fields from an initializer block, which ties this block type
         // to the Bed hitbox registered above.
         BlockType bed = new BlockType() {
            {
               this.id = "Bed";
               this.hitboxType = "Bed";
            }
         };
         BlockType.getAssetStore().loadAssets(PluginManifest.CORE_GROUP, List.of(bed));
         // Generates a stone floor so the chosen exit cell has ground; the expected exit height of
         // 5.0 stands on it.
         server.world.getChunkStore().setGenerator(TestWorldGen.floor(4, "Stone"));
         // The section holding the bed's layer is fetched once and reused by every placeStone
         // call.
         Ref<ChunkStore> section = server.world.getChunkStore().getChunkSectionReferenceAtBlockAsync(325, 5, 6, 4).get(10L, TimeUnit.SECONDS);

         // With a Seat controller the exit system leaves the player alone, so it stays exactly at
         // IN_BED.
         assertEquals(IN_BED, this.sleepAndLeave(server, MovementControllerType.Seat, bed));
         // The cell nearest to the sleeper, (324, 6), is taken by a stone block.
         this.placeStone(server, section, 324, 6);
         // With (324, 6) taken, the nearest free cell centre to (325.3, 6.6) is (325.5, 5.5),
         // about 1.12 away. It beats (324.5, 7.5) and (326.5, 6.5), which are both about 1.20
         // away.
         assertEquals(new Vector3d(325.5, 5.0, 5.5), this.sleepAndLeave(server, MovementControllerType.Bed, bed));
         // Walls every ring cell and skips only x 325 at z 6 and 7, which are the bed itself;
         // placing stone at (324, 6) again changes nothing.
         for (int x = 324; x <= 326; x++) {
            for (int z = 5; z <= 8; z++) {
               if (x != 325 || z == 5 || z == 8) {
                  this.placeStone(server, section, x, z);
               }
            }
         }
         // With no free cell left, the Bed mount leaves the player where it lay.
         assertEquals(IN_BED, this.sleepAndLeave(server, MovementControllerType.Bed, bed));
      }
   }

   private void placeStone(BuiltinTestServer server, Ref<ChunkStore> section, int x, int z) throws Exception {
      server.onWorld(() -> {
         // Writes Stone at y 5 into the shared section on the world thread; the block index is
         // looked up by id in the block type asset map.
         section.getStore().getComponent(section, BlockSection.getComponentType()).set(x, 5, z, BlockType.getAssetMap().getIndex("Stone"), 0, 0);
         return null;
      });
   }

   /** Lays the player on a mount of the type at the bed at (325, 5, 6), sends its Dismount, and returns where it then stands. */
   private Vector3d sleepAndLeave(BuiltinTestServer server, MovementControllerType type, BlockType bed) throws Exception {
      Ref<EntityStore> player = server.player.getReference();
      server.onWorld(() -> {
         // Resets the position first, because an earlier round may have moved the player.
         player.getStore().getComponent(player, TransformComponent.getComponentType()).getPosition().set(IN_BED);
         Holder<ChunkStore> bedEntity = ChunkStore.REGISTRY.newHolder();
         // Each call spawns a new mount entity at the bed block for the player to be mounted on.
         bedEntity.addComponent(BlockMountComponent.getComponentType(), new BlockMountComponent(new Vector3i(325, 5, 6), bed, 0));
         Ref<ChunkStore> bedRef = server.world.getChunkStore().getStore().addEntity(bedEntity, AddReason.SPAWN);
         // Only the controller type differs between rounds, and it decides whether the dismount is
         // handled as leaving a bed.
         player.getStore().addComponent(player, MountedComponent.getComponentType(), new MountedComponent(null, bedRef, type, false));
         return null;
      });
      // The Dismount is serialized into a heap segment, which the handler then decodes as it would
      // a received packet.
      MemorySegment body = MemorySegment.ofArray(new byte[4]);
      new Dismount(-1).serialize(body, 0);
      server.player.getPacketHandler().handle(Dismount.PACKET_ID, body);
      // The exit teleport is carried out on the tick after the dismount.
      Thread.sleep(300L);
      // Copies the position, so later rounds that move the player cannot change the returned
      // value.
      return server.onWorld(() -> new Vector3d(player.getStore().getComponent(player, TransformComponent.getComponentType()).getPosition()));
   }
}
