/*
 * Defines a fixed 8 by 8 grid of values over x and z, with 3 bits of size giving 8 per side. The
 * Vector3i overloads forward to the abstract x, z accessors.
 */
package com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.containers;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector2i;
import org.joml.Vector3i;

public abstract class PixelContainer<T> extends Container {
   public static final int BUFFER_SIZE_BITS = 3;
   @Nonnull
   public static final Vector2i SIZE = new Vector2i(8, 8);

   @Nullable
   public abstract T getPixelContent(int x, int z);

   @Nullable
   public T getPixelContent(@Nonnull Vector3i position) {
      return this.getPixelContent(position.x, position.z);
   }

   public abstract void setPixelContent(int x, int z, @Nullable T value);

   public void setPixelContent(@Nonnull Vector3i position, @Nullable T value) {
      this.setPixelContent(position.x, position.z, value);
   }

   @Nonnull
   public abstract Class<T> getPixelType();
}
