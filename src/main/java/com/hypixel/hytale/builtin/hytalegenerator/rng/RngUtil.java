/*
 * Picks random elements without repeats by swapping each pick out of a shrinking live prefix of
 * the source list. The two pickElements overloads run the same steps, one for object lists and one
 * for fastutil int lists. pickIndices builds the list 0..size-1 and passes it to the int overload.
 * The caller must pass an empty dest. The source list is reordered and left holding stale copies,
 * but its size is unchanged.
 */
package com.hypixel.hytale.builtin.hytalegenerator.rng;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.List;
import java.util.Random;

import javax.annotation.Nonnull;

public class RngUtil {
   /**
    * Each round draws from the live prefix [0, lastIndex] and copies the last live element into
    * the picked slot, so no element is taken twice. Example: [a,b,c] with index 0 drawn gives a,
    * and the live prefix becomes [c,b].
    */
   public static <T> void pickElements(@Nonnull Random random, int count, @Nonnull List<T> listMutated, @Nonnull List<T> dest) {
      assert dest.isEmpty() && count >= 0;

      if (!listMutated.isEmpty()) {
         // A count larger than the list returns every element in random order.
         int clampedCount = Math.min(count, listMutated.size());
         int lastIndex = listMutated.size() - 1;

         for (int i = 0; i < clampedCount; i++) {
            int pickedIndex = random.nextInt(lastIndex + 1);
            dest.add(listMutated.get(pickedIndex));
            listMutated.set(pickedIndex, listMutated.get(lastIndex));
            lastIndex--;
         }
      }
   }

   /**
    * Works the same way as the generic overload, reading with getInt so the values stay primitive.
    */
   public static void pickElements(@Nonnull Random random, int count, @Nonnull IntArrayList listMutated, @Nonnull IntArrayList dest) {
      assert dest.isEmpty() && count >= 0;

      if (!listMutated.isEmpty()) {
         int clampedCount = Math.min(count, listMutated.size());
         int lastIndex = listMutated.size() - 1;

         for (int i = 0; i < clampedCount; i++) {
            int pickedIndex = random.nextInt(lastIndex + 1);
            dest.add(listMutated.getInt(pickedIndex));
            listMutated.set(pickedIndex, listMutated.getInt(lastIndex));
            lastIndex--;
         }
      }
   }

   /**
    * A count of zero or less adds nothing. A count equal to size adds 0..size-1 in ascending order
    * without drawing from random, so that result is not shuffled.
    */
   public static void pickIndices(@Nonnull Random random, int count, int size, @Nonnull IntArrayList dest) {
      assert count <= size;

      if (count <= 0) {
      }
      else if (count == size) {
         for (int i = 0; i < size; i++) {
            dest.add(i);
         }
      } else {
         IntArrayList allIndices = new IntArrayList(size);

         for (int i = 0; i < size; i++) {
            allIndices.add(i);
         }

         pickElements(random, count, allIndices, dest);
      }
   }
}
