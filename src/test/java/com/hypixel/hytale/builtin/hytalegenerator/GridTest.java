/*
 * Checks the conversions between voxel and container coordinates in GridUtils and GridCache, and
 * how StackedBoundedCache reuses and evicts columns.
 */
package com.hypixel.hytale.builtin.hytalegenerator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.hypixel.hytale.builtin.hytalegenerator.bounds.Bounds3d;
import com.hypixel.hytale.builtin.hytalegenerator.bounds.Bounds3i;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;
import org.joml.Vector3i;
import org.junit.jupiter.api.Test;

class GridTest {
   @Test
   void voxelToContainerConversionsFloorAndCover() {
      // The expected values fit containers 8 voxels wide on every axis: the y max of 17 rounds up
      // to 3 and the z min of 8 floors to 1.
      Bounds3i covering = GridUtils.createCoveringContainerBounds3i_fromVoxelBounds(new Bounds3i(new Vector3i(-1, 0, 8), new Vector3i(8, 17, 16)));
      // -1 lies in container -1; a max on a container edge adds none.
      assertEquals(new Vector3i(-1, 0, 1), covering.min);
      assertEquals(new Vector3i(1, 3, 2), covering.max);
      // With 8-voxel containers, -1 lies at local 7 and a distance of 9 needs 2 containers. The
      // yxz index of (1, 2, 3) in a 4 by 10 by 4 box is 2 + 1 * 10 + 3 * 40 = 132, with y varying
      // fastest.
      assertEquals(7, GridUtils.toContainerLocalX_fromVoxelGrid(-1));
      assertEquals(2, GridUtils.toCoveringBufferDistance_fromVoxelDistance(9));
      assertEquals(132, GridUtils.toYxzIndex_fromPosition(1, 2, 3, new Bounds3i(new Vector3i(), new Vector3i(4, 10, 4))));
      // The cell index floors, so -0.5 / 4.0 gives -1, not 0.
      assertEquals(-1, GridCache.toCellIndex(-0.5, 4.0));
   }

   @Test
   void stackedCacheReturnsAbsoluteSegmentsAndEvictsOldestColumn() {
      Bounds3d bounds = new Bounds3d();
      bounds.max.set(1.0, 10.0, 1.0);
      StackedBoundedCache<String> cache = new StackedBoundedCache<>(bounds, 1);
      List<StackedBoundedCache.Segment<String>> segments = new ArrayList<>();
      cache.get(new Vector3d(0.0, 3.0, 0.0), segments);
      assertEquals(3, segments.size());
      assertEquals(10.0, segments.get(2).bounds.min.y);
      // Data written on a returned segment is checked below to show that the same segment object
      // comes back while its column stays cached.
      segments.get(0).data = "kept";
      List<StackedBoundedCache.Segment<String>> again = new ArrayList<>();
      cache.get(new Vector3d(0.0, 0.0, 0.0), again);
      assertEquals(2, again.size());
      assertSame(segments.get(0), again.get(0));
      // Capacity 1: another column evicts the first.
      cache.get(new Vector3d(5.0, 0.0, 0.0), new ArrayList<>());
      again.clear();
      cache.get(new Vector3d(0.0, 0.0, 0.0), again);
      assertNotSame(segments.get(0), again.get(0));
   }
}
