/*
 * Copies an image's pixels once into a row-major int array, then answers single-color lookups and
 * the image's set of colors from that array.
 */
package com.hypixel.hytale.builtin.worldgen.zoom;

import java.awt.image.BufferedImage;
import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * The RGB colors of a mask image.
 */
public final class PixelProvider {
   private final int width;
   private final int height;
   @Nonnull
   private final int[] pixels;

   public PixelProvider(@Nonnull BufferedImage image) {
      this.width = image.getWidth();
      this.height = image.getHeight();
      // With offset 0 and scansize width, pixel (x, y) sits at index y * width + x, which is the
      // index getPixel uses.
      this.pixels = image.getRGB(0, 0, this.width, this.height, null, 0, this.width);

      for (int i = 0; i < this.pixels.length; i++) {
         // getRGB returns ARGB values; masking keeps only the 24 RGB bits, so equal colors compare
         // equal whatever their alpha.
         this.pixels[i] &= 16777215;
      }
   }

   public int getWidth() {
      return this.width;
   }

   public int getHeight() {
      return this.height;
   }

   /**
    * The color at a pixel; coordinates outside the image are clamped to its edge.
    */
   public int getPixel(int x, int y) {
      return this.pixels[Math.clamp(y, 0, this.height - 1) * this.width + Math.clamp(x, 0, this.width - 1)];
   }

   /**
    * Every distinct color of the image, ascending.
    */
   @Nonnull
   public int[] getColors() {
      // Scans the whole array on every call; sorting gives callers the same order whatever the
      // pixel layout.
      return Arrays.stream(this.pixels).distinct().sorted().toArray();
   }
}
