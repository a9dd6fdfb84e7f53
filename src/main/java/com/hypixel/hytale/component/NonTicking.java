/*
 * A marker with no state whose clone returns the same instance, so copies of a holder share it.
 */
package com.hypixel.hytale.component;

import javax.annotation.Nonnull;

/**
 * Marks an entity that ticking systems skip, unless their query is explicit. Every registry has this type built in.
 */
public class NonTicking<ECS_TYPE> implements Component<ECS_TYPE> {
   @Nonnull
   @Override
   public Component<ECS_TYPE> clone() {
      return this;
   }
}
