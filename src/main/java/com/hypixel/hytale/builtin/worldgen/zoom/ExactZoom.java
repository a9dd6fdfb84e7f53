/*
 * Converts between world coordinates and mask pixels in both directions, using the pixel provider
 * for lookups and for the image size.
 */
package com.hypixel.hytale.builtin.worldgen.zoom;

import javax.annotation.Nonnull;

/**
 * Maps world columns onto the pixels of a mask image: scale blocks per pixel, the image centred
 * on the offset.
 */
public record ExactZoom(@Nonnull PixelProvider distanceProvider, double scaleX, double scaleZ, int offsetX, int offsetZ) {
   @Nonnull
   public PixelProvider getDistanceProvider() {
      return this.distanceProvider;
   }

   public int generate(double x, double z) {
      // Example: width 100, scaleX 4, offsetX 0. x = 10 gives floor(2.5) + 50 = pixel 52, and x =
      // -1 gives floor(-0.25) + 50 = pixel 49. Floor keeps negative coordinates from rounding
      // toward the centre.
      int px = (int)Math.floor((x - this.offsetX) / this.scaleX) + this.distanceProvider.getWidth() / 2;
      int pz = (int)Math.floor((z - this.offsetZ) / this.scaleZ) + this.distanceProvider.getHeight() / 2;
      return this.distanceProvider.getPixel(px, pz);
   }

   public double toWorldX(int px) {
      // Returns the centre of the pixel: with the numbers above, toWorldX(52) = (52 - 50 + 0.5) *
      // 4 + 0 = 10.
      return (px - this.distanceProvider.getWidth() / 2 + 0.5) * this.scaleX + this.offsetX;
   }

   public double toWorldZ(int pz) {
      return (pz - this.distanceProvider.getHeight() / 2 + 0.5) * this.scaleZ + this.offsetZ;
   }
}
