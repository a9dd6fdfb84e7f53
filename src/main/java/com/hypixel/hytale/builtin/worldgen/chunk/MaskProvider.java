/*
 * Maps world columns to zone colors and picks spots for unique zones. get hands the lookup to the
 * fuzzy zoom. generateUniqueZoneCandidates samples pixels of the exact zoom's image and tests each
 * with isInside. It turns the first passing pixel into world coordinates and a world-scale radius.
 */
package com.hypixel.hytale.builtin.worldgen.chunk;

import com.hypixel.hytale.builtin.worldgen.zone.Zone;
import com.hypixel.hytale.builtin.worldgen.zoom.ExactZoom;
import com.hypixel.hytale.builtin.worldgen.zoom.FuzzyZoom;
import com.hypixel.hytale.builtin.worldgen.zoom.PixelProvider;
import com.hypixel.hytale.math.util.FastRandom;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The zone color of every column, read from a mask image through a fuzzy zoom.
 */
public class MaskProvider {
   @Nullable
   private final FuzzyZoom fuzzyZoom;

   public MaskProvider(@Nullable FuzzyZoom fuzzyZoom) {
      this.fuzzyZoom = fuzzyZoom;
   }

   /**
    * Null for masks that are not images.
    */
   @Nullable
   public FuzzyZoom getFuzzyZoom() {
      return this.fuzzyZoom;
   }

   /**
    * The mask color (0xRRGGBB) at the column.
    */
   public int get(int seed, double x, double z) {
      return this.fuzzyZoom.generate(seed, x, z);
   }

   /**
    * Places each unique zone on a pixel of one of its parent colors whose neighbours within the
    * padding all have parent colors, trying up to maxAttempts pixels drawn from the zone's color.
    * A zone that finds no such pixel is left out.
    */
   @Nonnull
   public Zone.UniqueCandidate[] generateUniqueZoneCandidates(@Nonnull Zone.UniqueEntry[] entries, int maxAttempts) {
      ExactZoom zoom = this.fuzzyZoom.getExactZoom();
      PixelProvider pixels = zoom.getDistanceProvider();
      List<Zone.UniqueCandidate> candidates = new ArrayList<>();

      for (Zone.UniqueEntry entry : entries) {
         // Seeded from the zone's own color, not the world seed, so a given mask and entry always
         // yield the same spot.
         FastRandom random = new FastRandom(entry.rgb());

         for (int attempt = 0; attempt < maxAttempts; attempt++) {
            // Pixel coordinates are drawn in 0..width-1 and 0..height-1 of the distance image.
            int px = random.nextInt(pixels.getWidth());
            int pz = random.nextInt(pixels.getHeight());
            if (isInside(pixels, px, pz, entry.parentRgbs(), entry.padding())) {
               // The entry's radius is multiplied by scaleX; for example radius 3 at scaleX 16
               // gives 48.
               candidates.add(new Zone.UniqueCandidate(entry.zone(), zoom.toWorldX(px), zoom.toWorldZ(pz), entry.radius() * zoom.scaleX()));
               break;
            }
         }
      }

      // Zones that found no pixel are missing, so the result can be shorter than entries and its
      // indices need not match them.
      return candidates.toArray(Zone.UniqueCandidate[]::new);
   }

   /**
    * Checks the (2·padding+1)² square around the pixel, so padding 2 means 25 pixels must all have
    * a parent color. An empty parents array fails at once; a negative padding checks nothing and
    * passes.
    */
   private static boolean isInside(@Nonnull PixelProvider pixels, int px, int pz, @Nonnull int[] parents, int padding) {
      for (int dx = -padding; dx <= padding; dx++) {
         for (int dz = -padding; dz <= padding; dz++) {
            int color = pixels.getPixel(px + dx, pz + dz);
            boolean parent = false;

            for (int rgb : parents) {
               parent |= rgb == color;
            }

            if (!parent) {
               return false;
            }
         }
      }

      return true;
   }
}
