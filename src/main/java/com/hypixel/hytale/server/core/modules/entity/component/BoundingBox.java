/*
 * Component wrapping an optional Box. The no-argument constructor, which EntityModule registers as
 * the default supplier, leaves the box null.
 */
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An entity's collision box, relative to its position.
 */
public class BoundingBox implements Component<EntityStore> {
   @Nullable
   private final Box box;

   @Nonnull
   public static ComponentType<EntityStore, BoundingBox> getComponentType() {
      return EntityModule.get().getBoundingBoxComponentType();
   }

   public BoundingBox() {
      this(null);
   }

   public BoundingBox(@Nullable Box box) {
      this.box = box;
   }

   @Nullable
   public Box getBoundingBox() {
      // Callers must handle null, which is what a default-constructed component returns.
      return this.box;
   }

   @Nonnull
   @Override
   public BoundingBox clone() {
      // The clone refers to the same Box object; only the component wrapper is new.
      return new BoundingBox(this.box);
   }
}
