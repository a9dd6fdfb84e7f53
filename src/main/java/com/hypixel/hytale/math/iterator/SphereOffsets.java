/*
 * Builds every integer offset inside a sphere of radius maxR, with its squared distance, sorted
 * nearest first. It scans the enclosing cube of side 2*maxR+1 in x, y, z loop order into scratch
 * arrays. It then sorts a permutation of indices by distance and copies through it into exact-size
 * public arrays. Those arrays must not be written, since every iterator sharing them would see the
 * change.
 */
package com.hypixel.hytale.math.iterator;

import it.unimi.dsi.fastutil.ints.IntArrays;

/**
 * The offsets of every position within a sphere of radius {@code maxR}, ordered from the center outward, as
 * parallel arrays shared by many {@link SphereSpiralIterator}s.
 */
public final class SphereOffsets {
   public final int maxR;
   public final int[] dx;
   public final int[] dy;
   public final int[] dz;
   /** Each offset's squared distance from the center, ascending. */
   public final int[] distSq;

   public SphereOffsets(int maxR) {
      if (maxR < 0) {
         throw new IllegalArgumentException("radius must be non-negative: R=" + maxR);
      }
      this.maxR = maxR;
      int rSq = maxR * maxR;
      int side = 2 * maxR + 1;
      int[] x = new int[side * side * side];
      int[] y = new int[x.length];
      int[] z = new int[x.length];
      int[] d = new int[x.length];
      int count = 0;
      for (int i = -maxR; i <= maxR; i++) {
         for (int j = -maxR; j <= maxR; j++) {
            for (int k = -maxR; k <= maxR; k++) {
               int dist = i * i + j * j + k * k;
               // Comparing squared values avoids square roots. For maxR=1 this keeps 7 of the 27
               // cube cells, the centre and six face neighbours, because edge neighbours have
               // distance 2.
               if (dist <= rSq) {
                  x[count] = i;
                  y[count] = j;
                  z[count] = k;
                  d[count] = dist;
                  count++;
               }
            }
         }
      }
      int[] order = new int[count];
      for (int i = 0; i < count; i++) {
         order[i] = i;
      }
      // The stable sort leaves equal distances in scan order, so maxR=1 yields (0,0,0), then
      // (-1,0,0), (0,-1,0), (0,0,-1), (0,0,1), (0,1,0), (1,0,0).
      IntArrays.stableSort(order, (a, b) -> Integer.compare(d[a], d[b]));
      this.dx = new int[count];
      this.dy = new int[count];
      this.dz = new int[count];
      this.distSq = new int[count];
      for (int i = 0; i < count; i++) {
         this.dx[i] = x[order[i]];
         this.dy[i] = y[order[i]];
         this.dz[i] = z[order[i]];
         this.distSq[i] = d[order[i]];
      }
   }
}
