/*
 * Component holding a single Rotation3f, a fresh one by default. The field is final, so any change
 * is made to that rotation object in place.
 */
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * The direction an entity's head faces, apart from its body rotation.
 */
public class HeadRotation implements Component<EntityStore> {
   @Nonnull
   private final Rotation3f rotation;

   @Nonnull
   public static ComponentType<EntityStore, HeadRotation> getComponentType() {
      return EntityModule.get().getHeadRotationComponentType();
   }

   public HeadRotation() {
      this(new Rotation3f());
   }

   public HeadRotation(@Nonnull Rotation3f rotation) {
      this.rotation = rotation;
   }

   @Nonnull
   public Rotation3f getRotation() {
      // Returns the stored object itself, so writes to it change this component.
      return this.rotation;
   }

   @Nonnull
   @Override
   public HeadRotation clone() {
      // Copies the rotation into a new Rotation3f, so the clone and the original can change
      // independently.
      return new HeadRotation(new Rotation3f(this.rotation));
   }
}
