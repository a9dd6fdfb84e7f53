/*
 * Component holding an optional Message. EntityModule registers the no-argument constructor as its
 * default, which leaves the name null.
 */
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The name shown for an entity.
 */
public class DisplayNameComponent implements Component<EntityStore> {
   @Nullable
   private final Message displayName;

   @Nonnull
   public static ComponentType<EntityStore, DisplayNameComponent> getComponentType() {
      return EntityModule.get().getDisplayNameComponentType();
   }

   public DisplayNameComponent() {
      this(null);
   }

   public DisplayNameComponent(@Nullable Message displayName) {
      this.displayName = displayName;
   }

   @Nullable
   public Message getDisplayName() {
      // This is null whenever the component was created by default or constructed with null.
      return this.displayName;
   }

   @Nonnull
   @Override
   public DisplayNameComponent clone() {
      // The clone holds the same Message reference as the original. The field is final, so neither
      // copy can later be pointed at another name.
      return new DisplayNameComponent(this.displayName);
   }
}
