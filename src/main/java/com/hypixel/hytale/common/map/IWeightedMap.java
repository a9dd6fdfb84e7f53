package com.hypixel.hytale.common.map;

import java.util.Random;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Values picked at random in proportion to their weights.
 */
public interface IWeightedMap<T> {
   /**
    * A value drawn with probability weight / total weight; null when no value has a positive weight.
    */
   @Nullable
   T get(@Nonnull Random random);

   /**
    * The values, in insertion order.
    */
   @Nonnull
   T[] internalKeys();
}
