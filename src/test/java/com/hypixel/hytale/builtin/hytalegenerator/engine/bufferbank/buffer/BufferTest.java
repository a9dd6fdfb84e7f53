/*
 * Exercises Buffer2d eviction under a capacity while accesses hold containers, and Buffer3d column
 * widening and per-stage population tracking.
 */
package com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.buffer;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.hytalegenerator.bounds.Bounds3i;
import com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.BufferBank;
import com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.buffertype.BufferSignature;
import com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.containers.Container;
import com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.containers.SimplePixelContainer;

import org.joml.Vector3i;
import org.junit.jupiter.api.Test;

class BufferTest {
   /**
    * Every buffer in these tests uses Integer pixel containers made by the supplier; only the
    * buffer type differs.
    */
   private static BufferSignature<Integer> signature(BufferSignature.Type type) {
      return new BufferSignature<>("Test", 0, SimplePixelContainer.class, () -> new SimplePixelContainer<>(Integer.class), type);
   }

   private static Bounds3i box(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
      return new Bounds3i(new Vector3i(minX, minY, minZ), new Vector3i(maxX, maxY, maxZ));
   }

   @Test
   void buffer2dEvictsOldestContainersOnlyOnceNoAccessHoldsThem() {
      Buffer2d buffer = new Buffer2d(signature(BufferSignature.Type.Buffer2d), 1);
      // Access bounds here are in container units, so x 0 to 2 opens containers (0, 0) and (1, 0)
      // against a capacity of 1.
      Buffer2d.Buffer2dAccess held = buffer.openAccess(box(0, 0, 0, 2, 1, 1));
      Container first = held.getContainer(0, 0);
      // Over capacity, but both older containers are held, so nothing is evicted.
      buffer.openAccess(box(5, 0, 0, 6, 1, 1)).close();
      assertSame(first, held.getContainer(0, 0));
      held.close();
      // Closing the held access released both containers, so opening (7, 0) can now evict them.
      buffer.openAccess(box(7, 0, 0, 8, 1, 1)).close();
      // The two oldest containers went first; reopening (0, 0) then evicts (5, 0).
      assertNotSame(first, buffer.openAccess(box(0, 0, 0, 1, 1, 1)).getContainer(0, 0));
      BufferBank bank = new BufferBank();
      bank.addBuffer(buffer);
      // The bank's report is plain text; its count of 2 matches (7, 0) and the reopened (0, 0)
      // left after the evictions above.
      assertTrue(bank.createMemoryReport().toString().contains("Container Count: 2"));
   }

   @Test
   void buffer3dAccessCoversWholeColumnsAndTracksStagesExactly() {
      Buffer3d buffer = new Buffer3d(signature(BufferSignature.Type.Buffer3d), 0);
      Buffer3d.Buffer3dAccess access = buffer.openAccess(box(0, 5, 0, 1, 6, 1));
      // The requested y range is widened to the full 40 containers.
      assertTrue(access.getBounds_voxelGrid().contains(0, 319, 0));
      access.markPopulated(3, box(0, 0, 0, 1, 2, 1));
      assertTrue(access.isPopulated(3, box(0, 0, 0, 1, 2, 1)));
      // Population is kept per stage and per box: stage 3 does not mark stage 2, a box larger than
      // the one marked is not populated, and an empty box does not count.
      assertFalse(access.isPopulated(2, box(0, 0, 0, 1, 2, 1)));
      assertFalse(access.isPopulated(3, box(0, 0, 0, 1, 3, 1)));
      assertFalse(access.isPopulated(3, new Bounds3i()));
   }
}
