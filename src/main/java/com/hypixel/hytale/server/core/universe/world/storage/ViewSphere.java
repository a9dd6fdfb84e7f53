package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.math.iterator.SphereSpiralIterator;

/**
 * A view sphere centred at {@code (x, y, z)} with squared radius {@code radiusSq}.
 */
public record ViewSphere(int x, int y, int z, int radiusSq) {

   /** The sphere's half-height at column {@code (cx, cz)}. */
   public int columnHalfHeight(int cx, int cz) {
      // Only the horizontal offset from the centre matters; y plays no part.
      return SphereSpiralIterator.columnHalfHeight(this.radiusSq, cx - this.x, cz - this.z);
   }
}
