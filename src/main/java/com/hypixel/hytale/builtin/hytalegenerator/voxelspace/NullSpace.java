/*
 * One shared empty space for every element type. instance casts the single object to any T, and
 * the cast never fails at use because getContent returns null and no T is ever stored.
 */
package com.hypixel.hytale.builtin.hytalegenerator.voxelspace;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A space that holds nothing: every position reads null.
 */
public final class NullSpace<T> implements VoxelSpace<T> {
   @Nonnull
   private static final NullSpace<?> INSTANCE = new NullSpace<>();

   private NullSpace() {
   }

   @Nonnull
   @SuppressWarnings("unchecked")
   public static <T> NullSpace<T> instance() {
      return (NullSpace<T>)INSTANCE;
   }

   @Nullable
   @Override
   public T getContent(int x, int y, int z) {
      return null;
   }
}
