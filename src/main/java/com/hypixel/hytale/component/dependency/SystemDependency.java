/*
 * Dependency keyed by class: appliesTo is a runtime instance test, so it matches the named class,
 * its subclasses, or its implementers when systemClass is an interface.
 */
package com.hypixel.hytale.component.dependency;

import com.hypixel.hytale.component.system.System;

import javax.annotation.Nonnull;

/**
 * Orders a system before or after every registered system of the given class (or a subclass of it).
 */
public class SystemDependency<ECS_TYPE, T extends System<ECS_TYPE>> extends Dependency<ECS_TYPE> {
   @Nonnull
   private final Class<? super T> systemClass;

   public SystemDependency(@Nonnull Order order, @Nonnull Class<? super T> systemClass) {
      super(order);
      this.systemClass = systemClass;
   }

   @Override
   public boolean appliesTo(@Nonnull System<ECS_TYPE> other) {
      return this.systemClass.isInstance(other);
   }
}
