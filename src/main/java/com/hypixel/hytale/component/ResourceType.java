/*
 * Pairs a registry index with a supplier. A store keeps its resources in an array at that index
 * and calls the supplier once per empty slot.
 */
package com.hypixel.hytale.component;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * A resource type registered with a {@link ComponentRegistry}: its index and how each store makes its own instance.
 */
public final class ResourceType<ECS_TYPE, T extends Resource<ECS_TYPE>> {
   private final int index;
   @Nonnull
   private final Class<? super T> typeClass;
   @Nonnull
   private final Supplier<T> supplier;

   ResourceType(int index, @Nonnull Class<? super T> typeClass, @Nonnull Supplier<T> supplier) {
      this.index = index;
      this.typeClass = typeClass;
      this.supplier = supplier;
   }

   public int getIndex() {
      return this.index;
   }

   @Nonnull
   T newInstance() {
      return this.supplier.get();
   }

   @Nonnull
   @Override
   public String toString() {
      return "ResourceType{" + this.typeClass.getSimpleName() + "#" + this.index + "}";
   }
}
