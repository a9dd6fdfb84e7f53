/*
 * Describes a buffer slot by name, index, container class, container factory and 2D or 3D kind,
 * and checks whether a container or class fits it. Equality and hashing use only the index,
 * container class and supplier, so two signatures that differ only in name or type compare equal.
 */
package com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.buffertype;

import com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.containers.Container;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

public class BufferSignature<Content> {
   @Nonnull
   public final Class containerClass;
   public final int index;
   @Nonnull
   public final Supplier<Container> containerSupplier;
   @Nonnull
   public final String name;
   @Nonnull
   public final BufferSignature.Type type;

   public BufferSignature(@Nonnull String name, int index, @Nonnull Class containerClass, @Nonnull Supplier<Container> containerSupplier, @Nonnull BufferSignature.Type type) {
      this.name = name;
      this.index = index;
      this.containerClass = containerClass;
      this.containerSupplier = containerSupplier;
      this.type = type;
   }

   public boolean equals(Object o) {
      if (!(o instanceof BufferSignature that)) {
         return false;
      } else {
         return this.index != that.index ? false : this.containerClass.equals(that.containerClass) && this.containerSupplier.equals(that.containerSupplier);
      }
   }

   /**
    * Requires exactly this class, so a subclass fails here even though isValid accepts an instance
    * of it.
    */
   public boolean isValidType(@Nonnull Class containerClass) {
      return this.containerClass.equals(containerClass);
   }

   public boolean isValid(@Nonnull Container container) {
      return this.containerClass.isInstance(container);
   }

   public int hashCode() {
      int result = this.containerClass.hashCode();
      // Hashes the same three fields that equals compares, so equal signatures always hash alike.
      result = 31 * result + this.index;
      return 31 * result + this.containerSupplier.hashCode();
   }

   public static enum Type {
      Buffer2d,
      Buffer3d;
   }
}
