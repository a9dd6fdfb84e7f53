/*
 * A marker with no state whose clone returns the same instance, so copies of a holder share it.
 */
package com.hypixel.hytale.component;

import javax.annotation.Nonnull;

/**
 * Marks an entity that is never saved: it has no serializable components. Every registry has this type built in.
 */
public class NonSerialized<ECS_TYPE> implements Component<ECS_TYPE> {
   @Nonnull
   @Override
   public Component<ECS_TYPE> clone() {
      return this;
   }
}
