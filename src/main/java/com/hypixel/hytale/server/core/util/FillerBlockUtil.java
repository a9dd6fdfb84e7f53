/*
 * Decodes packed filler offsets and lists the offsets a multi-block's hitbox covers. The unpack
 * methods move a field to the top bits and shift it back arithmetically, which restores its sign.
 * forEachFillerBlock walks every whole-block cell of the bounding box.
 */
package com.hypixel.hytale.server.core.util;

import com.hypixel.hytale.function.consumer.TriIntConsumer;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.core.asset.type.blockhitbox.BlockBoundingBoxes;

import javax.annotation.Nonnull;

/**
 * A filler is a block of a multi-block that points back to its origin: it packs the filler's offset from the origin
 * as three signed 5-bit fields, x in bits 0-4, y in bits 5-9 and z in bits 10-14 (0 means the origin itself).
 */
public final class FillerBlockUtil {
   private FillerBlockUtil() {
   }

   public static int unpackX(int filler) {
      // Shifting left 27 puts bits 0-4 at the top, and the arithmetic shift right 27 sign-extends
      // them: 11111 gives -1 and 01111 gives 15, a range of -16 to 15.
      return filler << 27 >> 27;
   }

   public static int unpackY(int filler) {
      // The same for bits 5-9: shift left 22, then right 27.
      return filler << 22 >> 27;
   }

   public static int unpackZ(int filler) {
      return filler << 17 >> 27;
   }

   /**
    * Calls the consumer with the offset from the origin of every block the hitbox's bounding box covers, the origin
    * (0, 0, 0) included.
    */
   public static void forEachFillerBlock(@Nonnull BlockBoundingBoxes.RotatedVariantBoxes hitbox, @Nonnull TriIntConsumer consumer) {
      Box box = hitbox.getBoundingBox();
      // Rounding up, with a minimum of 1, keeps the origin cell included even for a box smaller
      // than a block.
      int maxX = Math.max(1, (int)Math.ceil(box.max.x));
      int maxY = Math.max(1, (int)Math.ceil(box.max.y));
      int maxZ = Math.max(1, (int)Math.ceil(box.max.z));

      // Rounding down, with a maximum of 0, extends the range to cover negative offsets: a box
      // from -0.5 to 1.5 gives x from -1 to 1.
      for (int x = Math.min(0, (int)Math.floor(box.min.x)); x < maxX; x++) {
         for (int y = Math.min(0, (int)Math.floor(box.min.y)); y < maxY; y++) {
            for (int z = Math.min(0, (int)Math.floor(box.min.z)); z < maxZ; z++) {
               consumer.accept(x, y, z);
            }
         }
      }
   }
}
