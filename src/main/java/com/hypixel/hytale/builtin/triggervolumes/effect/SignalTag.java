/*
 * Models a signal's tags as key-value records and builds them from parallel arrays.
 */
package com.hypixel.hytale.builtin.triggervolumes.effect;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * One key and value carried by a signal sent to trigger volumes.
 */
public record SignalTag(@Nonnull String key, @Nonnull String value) {
   /**
    * Pairs keys and values by index; a key without a value gets the empty string, extra values are ignored.
    */
   @Nonnull
   public static List<SignalTag> zip(@Nonnull String[] keys, @Nonnull String[] values) {
      List<SignalTag> tags = new ArrayList<>(keys.length);

      for (int i = 0; i < keys.length; i++) {
         // A null value also becomes the empty string. For example, keys [a, b, c] with values [x,
         // null] give a=x, b= and c=.
         tags.add(new SignalTag(keys[i], i < values.length && values[i] != null ? values[i] : ""));
      }

      // Returns an unmodifiable list, so callers cannot add or remove tags.
      return List.copyOf(tags);
   }
}
