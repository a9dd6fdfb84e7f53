/*
 * Pairs a registry index with a class so that systems can be matched by a runtime instance check.
 * toString shows both, for example SystemType{Foo#3}.
 */
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.system.System;

import javax.annotation.Nonnull;

/**
 * A kind of system (a base class or interface) registered with a {@link ComponentRegistry}, so that the registry can
 * list every registered system of that kind, in run order.
 */
public final class SystemType<ECS_TYPE, T extends System<ECS_TYPE>> {
   private final int index;
   @Nonnull
   private final Class<? super T> typeClass;

   SystemType(int index, @Nonnull Class<? super T> typeClass) {
      this.index = index;
      this.typeClass = typeClass;
   }

   public int getIndex() {
      return this.index;
   }

   public boolean isType(@Nonnull System<ECS_TYPE> system) {
      // isInstance also matches subclasses and implementers of typeClass, and gives false for
      // null.
      return this.typeClass.isInstance(system);
   }

   @Nonnull
   @Override
   public String toString() {
      return "SystemType{" + this.typeClass.getSimpleName() + "#" + this.index + "}";
   }
}
