/*
 * Scans only the anchor position itself: its scan bounds run from ZERO to ALL_ONES, a single
 * voxel. The context-based scan tests the pattern at that position and records a copy if it
 * matches. The pipe-based scan passes the position on with no test.
 */
package com.hypixel.hytale.builtin.hytalegenerator.scanners;

import com.hypixel.hytale.builtin.hytalegenerator.bounds.Bounds3i;
import com.hypixel.hytale.builtin.hytalegenerator.patterns.Pattern;
import com.hypixel.hytale.builtin.hytalegenerator.pipe.Control;
import com.hypixel.hytale.builtin.hytalegenerator.pipe.Pipe;
import com.hypixel.hytale.math.vector.Vector3iUtil;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

public class DirectScanner extends Scanner {
   @Nonnull
   private static final Bounds3i BOUNDS = new Bounds3i(Vector3iUtil.ZERO, Vector3iUtil.ALL_ONES);
   @Nonnull
   private final Control rControl = new Control();

   @Override
   public void scan(@Nonnull Scanner.Context context) {
      Pattern.Context patternContext = new Pattern.Context(context.position, context.materialSpace);
      if (context.pattern.test(patternContext)) {
         // A copy is stored so that later changes to the context's position vector cannot alter
         // entries that were already recorded.
         context.validPositionsDest.add(new Vector3i(context.position));
      }
   }

   @Override
   public void scan(@Nonnull Vector3i position, @Nonnull Pipe.One<Vector3i> pipe) {
      // Clears a stop left over from an earlier call before the position is sent.
      this.rControl.stop = false;
      pipe.accept(position, this.rControl);
   }

   @Override
   public Bounds3i getScanBounds_voxelGrid() {
      return BOUNDS;
   }
}
