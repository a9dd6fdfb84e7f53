/*
 * Extends a buffer signature with a parameter class that must match along with the container class
 * when a requested type is checked. Equality requires the other object to be this subclass and
 * adds the parameter class to the base fields. Hashing folds the base hash and the parameter class
 * together.
 */
package com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.buffertype;

import com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.containers.Container;

import java.util.Objects;
import java.util.function.Supplier;

import javax.annotation.Nonnull;

public class ParametrizedBufferSignature extends BufferSignature {
   @Nonnull
   public final Class parameterClass;

   public ParametrizedBufferSignature(
      @Nonnull String name,
      int index,
      @Nonnull Class containerClass,
      @Nonnull Class parameterClass,
      @Nonnull Supplier<Container> containerSupplier,
      @Nonnull BufferSignature.Type type
   ) {
      super(name, index, containerClass, containerSupplier, type);
      this.parameterClass = parameterClass;
   }

   /**
    * Both classes must match exactly; subclasses of either are rejected.
    */
   public boolean isValidType(@Nonnull Class containerClass, @Nonnull Class parameterClass) {
      return this.containerClass.equals(containerClass) && this.parameterClass.equals(parameterClass);
   }

   @Override
   public boolean isValid(@Nonnull Container container) {
      // Only the container's class is tested; the parameter class plays no part in this check.
      return !this.containerClass.isInstance(container) ? false : true;
   }

   @Override
   public boolean equals(Object o) {
      if (!(o instanceof ParametrizedBufferSignature that)) {
         return false;
      } else {
         return !super.equals(o) ? false : Objects.equals(this.parameterClass, that.parameterClass);
      }
   }

   @Override
   public int hashCode() {
      return Objects.hash(super.hashCode(), this.parameterClass);
   }
}
