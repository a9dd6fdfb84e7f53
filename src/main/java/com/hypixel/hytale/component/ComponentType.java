/*
 * Pairs a registry index with the component class and a supplier of fresh instances. Holders and
 * stores use the index to find the component, and ensure calls use the supplier when none exists
 * yet. As a Query, test only asks the archetype whether it contains this type.
 */
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * A component type registered with a {@link ComponentRegistry}: its index in the registry, its class and how to make a
 * fresh instance. As a query it selects the entities that have it.
 */
public final class ComponentType<ECS_TYPE, T extends Component<ECS_TYPE>> implements Query<ECS_TYPE> {
   private final int index;
   @Nonnull
   private final Class<? super T> typeClass;
   @Nonnull
   private final Supplier<T> supplier;

   /**
    * Package-private, so types are created only by code in this package, such as the registry.
    */
   ComponentType(int index, @Nonnull Class<? super T> typeClass, @Nonnull Supplier<T> supplier) {
      this.index = index;
      this.typeClass = typeClass;
      this.supplier = supplier;
   }

   public int getIndex() {
      return this.index;
   }

   @Nonnull
   public Class<? super T> getTypeClass() {
      return this.typeClass;
   }

   /**
    * A fresh instance, for the ensure calls.
    */
   @Nonnull
   T newInstance() {
      return this.supplier.get();
   }

   @Override
   public boolean test(@Nonnull Archetype<ECS_TYPE> archetype) {
      return archetype.contains(this);
   }

   @Nonnull
   @Override
   public String toString() {
      // For a class Position at index 3 this prints ComponentType{Position#3}.
      return "ComponentType{" + this.typeClass.getSimpleName() + "#" + this.index + "}";
   }
}
