/*
 * Lets plugins define server-side UI view model classes and enums. Each register call first checks
 * the registry precondition and the server-side UI requirement, then hands the definition to
 * UIModule. If UIModule returns a registration, it is recorded through the inherited
 * Registry.register. ClassDefinitionBuilder collects a type name, an optional base type and
 * properties, and ends in the same three-argument registerClassDefinition, so builder calls and
 * direct calls follow one path.
 */
package com.hypixel.hytale.server.core.modules.ui;

import com.hypixel.hytale.function.consumer.BooleanConsumer;
import com.hypixel.hytale.registry.Registry;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Registry for server-defined UI view model (class and enum) type descriptors.
 *
 * @see UITypeRegistration
 * @see UIModule#registerClassDefinition
 */
public class UITypeRegistry extends Registry<UITypeRegistration> {
   public UITypeRegistry(
      @Nonnull List<BooleanConsumer> registrations, @Nonnull BooleanSupplier precondition, String preconditionMessage
   ) {
      super(registrations, precondition, preconditionMessage, UITypeRegistration::new);
   }

   @Nullable
   public UITypeRegistration registerClassDefinition(
      @Nonnull String typeName, @Nonnull Map<String, String> properties, @Nullable String baseTypeName
   ) {
      this.checkPrecondition();
      UIModule.requireServersideNoesisUi();
      UITypeRegistration registration = UIModule.require().registerClassDefinition(typeName, properties, baseTypeName);
      // A null from UIModule means the definition was rejected; that null is passed straight back
      // and nothing is recorded in this registry.
      return registration == null ? null : this.register(registration);
   }

   @Nullable
   public UITypeRegistration registerClassDefinition(@Nonnull String typeName, @Nonnull Map<String, String> properties) {
      return this.registerClassDefinition(typeName, properties, null);
   }

   @Nullable
   public UITypeRegistration registerEnumDefinition(@Nonnull String typeName, @Nonnull List<String> values) {
      this.checkPrecondition();
      UIModule.requireServersideNoesisUi();
      UITypeRegistration registration = UIModule.require().registerEnumDefinition(typeName, values);
      return registration == null ? null : this.register(registration);
   }

   @Nonnull
   public UITypeRegistry.ClassDefinitionBuilder defineClass(@Nonnull String typeName) {
      return new UITypeRegistry.ClassDefinitionBuilder(this, typeName);
   }

   public static final class ClassDefinitionBuilder {
      @Nonnull
      private final UITypeRegistry registry;
      @Nonnull
      private final String typeName;
      @Nullable
      private String baseTypeName;
      /**
       * Insertion order is kept, so properties reach UIModule in the order prop was called;
       * calling prop twice with one name keeps the first position but the last type.
       */
      @Nonnull
      private final Map<String, String> properties = new LinkedHashMap<>();

      private ClassDefinitionBuilder(@Nonnull UITypeRegistry registry, @Nonnull String typeName) {
         this.registry = registry;
         this.typeName = typeName;
      }

      @Nonnull
      public UITypeRegistry.ClassDefinitionBuilder extendsType(@Nonnull String baseTypeName) {
         this.baseTypeName = baseTypeName;
         return this;
      }

      @Nonnull
      public UITypeRegistry.ClassDefinitionBuilder prop(@Nonnull String name, @Nonnull String type) {
         this.properties.put(name, type);
         return this;
      }

      @Nullable
      public UITypeRegistration register() {
         // Nothing is validated here; the builder's current state goes to the registry, so
         // extendsType and every prop call must come before this.
         return this.registry.registerClassDefinition(this.typeName, this.properties, this.baseTypeName);
      }
   }
}
