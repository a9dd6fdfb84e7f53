/*
 * Checks the integer bounds types: the exclusive max, the vector constructor that swaps its
 * corners, stacking, and how zero-volume boxes act in unions.
 */
package com.hypixel.hytale.builtin.hytalegenerator.bounds;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.joml.Vector2i;
import org.joml.Vector3i;
import org.junit.jupiter.api.Test;

class BoundsTest {
   @Test
   void maxIsExclusiveAndEmptyBoxesDoNotStretchUnions() {
      Bounds2i rect = new Bounds2i(new Vector2i(0, 0), new Vector2i(4, 4));
      assertTrue(rect.contains(3, 3));
      assertFalse(rect.contains(4, 3));
      // Boxes that only touch along x = 4 share no cell.
      assertFalse(rect.intersects(new Bounds2i(4, 0, 6, 4)));
      // The stacked max of 5 is the inclusive maxima 3 and 1 added, plus one for the exclusive
      // max.
      Bounds2i stacked = rect.clone().stack(new Bounds2i(0, 0, 2, 2));
      assertEquals(new Vector2i(5, 5), stacked.max);

      Bounds3i box = new Bounds3i(new Vector3i(2, 2, 2), new Vector3i(0, 0, 0));
      // The vector constructor swaps min and max.
      assertTrue(box.contains(0, 1, 1));
      assertFalse(box.contains(new Vector3i(2, 0, 0)));
      Bounds3i empty = new Bounds3i(new Vector3i(9, 9, 9), new Vector3i(9, 9, 9));
      assertEquals(new Vector3i(2, 2, 2), box.clone().encompass(empty).max);
      // An empty box takes the other box whole, 0 to 2, so offsetting it by 7 gives a max of 9.
      assertEquals(new Vector3i(9, 9, 9), empty.clone().encompass(box).offset(7, 7, 7).max);
   }
}
