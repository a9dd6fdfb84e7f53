/*
 * Checks DirectScanner. It tests the pattern only at the given position and records matches into
 * the context's list. It reports the pattern's own bounds as its read bounds, and it hands a
 * position to a pipe consumer.
 */
package com.hypixel.hytale.builtin.hytalegenerator.scanners;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.builtin.hytalegenerator.bounds.Bounds3i;
import com.hypixel.hytale.builtin.hytalegenerator.patterns.ConstantPattern;
import com.hypixel.hytale.builtin.hytalegenerator.patterns.Pattern;
import com.hypixel.hytale.builtin.hytalegenerator.voxelspace.NullSpace;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

import org.joml.Vector3i;
import org.junit.jupiter.api.Test;

class ScannerTest {
   /**
    * Accepts positions with even x and reads one voxel on either side in x.
    */
   private static final Pattern EVEN_X = new Pattern() {
      @Override
      public boolean test(@Nonnull Pattern.Context context) {
         // A negative odd x gives remainder -1, so it is rejected like a positive odd x.
         return context.position.x % 2 == 0;
      }

      @Nonnull
      @Override
      public Bounds3i getBounds_voxelGrid() {
         // The max is exclusive, so x runs from -1 to 1 around the position.
         return new Bounds3i(new Vector3i(-1, 0, 0), new Vector3i(2, 1, 1));
      }
   };

   @Test
   void directScannerTestsOnlyThePositionAndReadsThePatternBounds() {
      DirectScanner scanner = new DirectScanner();
      List<Vector3i> found = new ArrayList<>();
      Vector3i position = new Vector3i(4, 0, 0);
      scanner.scan(new Scanner.Context(position, EVEN_X, NullSpace.instance(), found));
      // x 5 is odd, so this scan adds nothing.
      position.x = 5;
      scanner.scan(new Scanner.Context(position, EVEN_X, NullSpace.instance(), found));
      // The stored position is a copy, untouched by the later change.
      assertEquals(List.of(new Vector3i(4, 0, 0)), found);
      assertEquals(EVEN_X.getBounds_voxelGrid().min, scanner.getReadBoundsWithPattern_voxelGrid(EVEN_X).min);
      assertEquals(EVEN_X.getBounds_voxelGrid().max, scanner.getReadBoundsWithPattern_voxelGrid(EVEN_X).max);
      // A pattern that never matches gives read bounds of zero volume.
      assertTrue(scanner.getReadBoundsWithPattern_voxelGrid(ConstantPattern.INSTANCE_FALSE).isZeroVolume());
   }

   @Test
   void pipeScanSendsThePositionWithAFreshControl() {
      DirectScanner scanner = new DirectScanner();
      List<Vector3i> sent = new ArrayList<>();
      // The first consumer sets stop on its control. The second call must get a new control with
      // stop clear, or nothing would be sent.
      scanner.scan(new Vector3i(1, 2, 3), (value, control) -> control.stop = true);
      scanner.scan(new Vector3i(1, 2, 3), (value, control) -> {
         if (!control.stop) {
            sent.add(value);
         }
      });
      assertEquals(List.of(new Vector3i(1, 2, 3)), sent);
   }
}
