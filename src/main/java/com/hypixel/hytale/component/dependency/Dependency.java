/*
 * Base for ordering rules between systems. Each rule keeps a fixed BEFORE or AFTER order, and
 * subclasses decide through appliesTo which other systems that order binds against.
 */
package com.hypixel.hytale.component.dependency;

import com.hypixel.hytale.component.system.System;

import javax.annotation.Nonnull;

/**
 * An ordering constraint of one system: it runs before or after every other system this dependency applies to.
 */
public abstract class Dependency<ECS_TYPE> {
   @Nonnull
   protected final Order order;

   protected Dependency(@Nonnull Order order) {
      this.order = order;
   }

   @Nonnull
   public Order getOrder() {
      return this.order;
   }

   /**
    * Whether the system declaring this dependency must be ordered against {@code other}.
    */
   public abstract boolean appliesTo(@Nonnull System<ECS_TYPE> other);
}
