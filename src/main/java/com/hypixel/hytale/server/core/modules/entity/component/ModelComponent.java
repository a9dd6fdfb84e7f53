/*
 * Holds the model an entity is drawn with, reached through the component type that EntityModule
 * registers. The model may be absent, and the eye-height helper turns a missing component or model
 * into 0. The model field is final, so the component never changes, and clone shares the same
 * Model.
 */
package com.hypixel.hytale.server.core.modules.entity.component;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The model an entity is shown with.
 */
public class ModelComponent implements Component<EntityStore> {
   @Nullable
   private final Model model;

   @Nonnull
   public static ComponentType<EntityStore, ModelComponent> getComponentType() {
      return EntityModule.get().getModelComponentType();
   }

   /**
    * The eye height of the entity's model, 0 when it has none.
    */
   public static float getEyeHeight(@Nonnull Ref<EntityStore> ref, @Nonnull ComponentAccessor<EntityStore> accessor) {
      ModelComponent component = accessor.getComponent(ref, getComponentType());
      // Both checks are needed: an entity may lack the component, and a component made by the
      // no-argument constructor has a null model.
      return component != null && component.model != null ? component.model.getEyeHeight(ref, accessor) : 0.0F;
   }

   public ModelComponent() {
      this(null);
   }

   public ModelComponent(@Nullable Model model) {
      this.model = model;
   }

   @Nullable
   public Model getModel() {
      return this.model;
   }

   @Nonnull
   @Override
   public ModelComponent clone() {
      return new ModelComponent(this.model);
   }
}
