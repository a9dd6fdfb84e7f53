/*
 * Tests EnvironmentRunCursor, which walks one column through a stack of 32-high environment
 * sections. It yields runs of equal environment id as inclusive y ranges. An absent section slot
 * breaks a run, while equal ids in adjacent present sections join into one run.
 */
package com.hypixel.hytale.server.spawning.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EnvironmentSection;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EnvironmentRunCursorTest {
   /** A section whose column (x, z) holds id from local y up, 0 below. */
   static EnvironmentSection section(int x, int z, int fromY, int id) {
      // Holds 32*32*32 ids, laid out by ChunkUtil.indexBlock. All are 0 except the chosen column
      // from fromY up.
      int[] environments = new int[32 * 32 * 32];
      for (int y = fromY; y < 32; y++) {
         environments[ChunkUtil.indexBlock(x, y, z)] = id;
      }
      return new EnvironmentSection(environments);
   }

   static List<String> runs(EnvironmentRunCursor cursor, int x, int z) {
      cursor.bind(x, z);
      List<String> runs = new ArrayList<>();
      while (cursor.next()) {
         runs.add(cursor.getMinY() + ".." + cursor.getMaxY() + "=" + cursor.getEnvironmentId());
      }
      return runs;
   }

   @Test
   void runsMergeAcrossSectionsAndSkipMissingOnes() {
      EnvironmentRunCursor cursor = new EnvironmentRunCursor();
      assertFalse(cursor.next());
      // With nothing bound, next is false and getMaxY reports -1.
      assertEquals(-1, cursor.getMaxY());
      cursor.setSection(0, section(3, 4, 10, 7));
      cursor.setSection(1, section(3, 4, 0, 7));
      cursor.setSection(2, section(3, 4, 5, 2));
      cursor.setSection(4, new EnvironmentSection());
      // Section 0 gives 0 for y 0..9, then 7. Section 1 is 7 for 32..63, so that run carries on.
      // Section 2 is 0 for 64..68, then 2 up to 95. Slot 3 is absent and ends the run. Empty
      // section 4 gives 0 for 128..159.
      assertEquals(List.of("0..9=0", "10..63=7", "64..68=0", "69..95=2", "128..159=0"), runs(cursor, 3, 4));
      // Another column of the same sections is all 0: one run per stretch of present sections, merged.
      assertEquals(List.of("0..95=0", "128..159=0"), runs(cursor, 5, 4));
      // clear drops every section, so the bound column has no runs.
      cursor.clear();
      cursor.bind(3, 4);
      assertFalse(cursor.next());
   }
}
