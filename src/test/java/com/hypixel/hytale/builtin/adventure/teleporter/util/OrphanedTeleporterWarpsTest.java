/*
 * Seeds TeleportPlugin's warp map with three warps and builds a section holder with teleporter
 * blocks at (5,10,5) and (8,10,8). It dispatches a ChunkSectionPreLoadProcessEvent for that
 * section directly. The assertions then read the warps, the teleporter components and the map, and
 * wait for the map to be saved.
 */
package com.hypixel.hytale.builtin.adventure.teleporter.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.BuiltinTestServer;
import com.hypixel.hytale.builtin.adventure.teleporter.TeleporterPlugin;
import com.hypixel.hytale.builtin.adventure.teleporter.component.Teleporter;
import com.hypixel.hytale.builtin.teleport.TeleportPlugin;
import com.hypixel.hytale.builtin.teleport.Warp;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.math.vector.Transform;
import com.hypixel.hytale.server.core.HytaleServer;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockComponentSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.BlockSection;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.universe.world.events.ChunkSectionPreLoadProcessEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * When a section loads, its teleporter warps are checked once: a warp on its teleporter is claimed by it, an old-style
 * warp in front of its teleporter moves onto it, and a warp whose teleporter is gone is removed.
 */
class OrphanedTeleporterWarpsTest {
   @TempDir
   Path dir;

   @Test
   void sectionLoadChecksItsTeleporterWarps() throws Exception {
      try (BuiltinTestServer server = new BuiltinTestServer(this.dir, TeleportPlugin.class, TeleporterPlugin.class)) {
         Map<String, Warp> warps = TeleportPlugin.get().getWarps();
         // home sits at the centre of the teleporter at (5,10,5), so it is claimed in place.
         Warp onTop = warp("home", 5.5, 5.5);
         // old is half a block short in z of the teleporter at (8,10,8) and ends up on its centre,
         // (8.5, 10, 8.5).
         Warp legacy = warp("old", 8.5, 7.5);
         // lost has no teleporter under it and is removed from the map.
         Warp orphan = warp("lost", 20.5, 20.5);
         warps.put("home", onTop);
         warps.put("old", legacy);
         warps.put("lost", orphan);

         Holder<ChunkStore> section = ChunkStore.REGISTRY.newHolder();
         // With the section at (0,0,0), the block positions line up with the warp coordinates, as
         // (8,10,8) does with the moved position (8.5, 10.0, 8.5).
         section.addComponent(ChunkSection.getComponentType(), new ChunkSection(null, 0, 0, 0, false));
         section.addComponent(BlockSection.getComponentType(), new BlockSection());
         BlockComponentSection blocks = new BlockComponentSection();
         for (int[] at : new int[][]{{5, 10, 5}, {8, 10, 8}}) {
            Holder<ChunkStore> block = ChunkStore.REGISTRY.newHolder();
            block.addComponent(Teleporter.getComponentType(), new Teleporter());
            blocks.addBlockHolder(ChunkUtil.indexBlock(at[0], at[1], at[2]), block);
         }
         section.addComponent(BlockComponentSection.getComponentType(), blocks);
         // Dispatched with the key "default", the same string all three warps carry.
         HytaleServer.get().getEventBus().<ChunkSectionPreLoadProcessEvent, ChunkSectionPreLoadProcessEvent>dispatchFor(ChunkSectionPreLoadProcessEvent.class, "default")
            .dispatch(new ChunkSectionPreLoadProcessEvent(server.world, section, false, 0L));

         // Version 1 marks each warp the check touched, both the claimed one and the moved one.
         assertEquals(1, onTop.getVersion());
         assertEquals("home", blocks.getBlockHolder(ChunkUtil.indexBlock(5, 10, 5)).getComponent(Teleporter.getComponentType()).getOwnedWarp());
         assertEquals(1, legacy.getVersion());
         assertEquals(new Vector3d(8.5, 10.0, 8.5), legacy.getTransform().getPosition());
         assertFalse(warps.containsKey("lost"));
         // Saving happens off this thread, so the file is awaited before it is asserted.
         BuiltinTestServer.await(() -> Files.exists(server.resources.resolve("Warps.json")));
         assertTrue(Files.exists(server.resources.resolve("Warps.json")));
      }
   }

   private static Warp warp(String id, double x, double z) {
      // Only the id and the x and z coordinates differ between the warps; y is always 10.
      return new Warp(id, "default", "*Teleporter", new Transform(new Vector3d(x, 10.0, z), new Rotation3f()));
   }
}
