/*
 * Keeps the reference to an entity's model that is stored with the entity, reached through the
 * component type EntityModule registers. The field is final, so clone makes a new component that
 * shares the same reference.
 */
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The saved form of an entity's model, from which its ModelComponent is rebuilt after loading.
 */
public class PersistentModel implements Component<EntityStore> {
   @Nullable
   private final Model.ModelReference modelReference;

   @Nonnull
   public static ComponentType<EntityStore, PersistentModel> getComponentType() {
      return EntityModule.get().getPersistentModelComponentType();
   }

   public PersistentModel() {
      // A component made this way carries no model reference.
      this(null);
   }

   public PersistentModel(@Nullable Model.ModelReference modelReference) {
      this.modelReference = modelReference;
   }

   @Nonnull
   @Override
   public PersistentModel clone() {
      return new PersistentModel(this.modelReference);
   }
}
