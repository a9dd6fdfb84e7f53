/*
 * Builds plugin descriptions. corePlugin starts a Builder under the core group, named after the
 * main class's simple name. depends adds dependency main classes in call order, and build
 * snapshots them into a manifest whose dependency list can't be changed afterwards.
 */
package com.hypixel.hytale.common.plugin;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Describes a plugin: its identifier, its main class and the plugins it needs set up before it.
 */
public final class PluginManifest {
   /** The group of the plugins built into the server. */
   public static final String CORE_GROUP = "Core";
   @Nonnull
   private final PluginIdentifier identifier;
   @Nonnull
   private final Class<?> mainClass;
   @Nonnull
   private final List<Class<?>> dependencies;

   private PluginManifest(@Nonnull PluginIdentifier identifier, @Nonnull Class<?> mainClass, @Nonnull List<Class<?>> dependencies) {
      this.identifier = identifier;
      this.mainClass = mainClass;
      // Copied so that later depends calls on the builder don't change a built manifest;
      // List.copyOf also rejects null entries.
      this.dependencies = List.copyOf(dependencies);
   }

   /** Starts the manifest of a plugin built into the server, named after its class. */
   @Nonnull
   public static PluginManifest.Builder corePlugin(@Nonnull Class<?> mainClass) {
      // A class named WorldPlugin gives Core:WorldPlugin; the package isn't part of the
      // identifier.
      return new PluginManifest.Builder(new PluginIdentifier(CORE_GROUP, mainClass.getSimpleName()), mainClass);
   }

   @Nonnull
   public PluginIdentifier getIdentifier() {
      return this.identifier;
   }

   @Nonnull
   public Class<?> getMainClass() {
      return this.mainClass;
   }

   /** The main classes of the plugins this one depends on. */
   @Nonnull
   public List<Class<?>> getDependencies() {
      return this.dependencies;
   }

   public static final class Builder {
      @Nonnull
      private final PluginIdentifier identifier;
      @Nonnull
      private final Class<?> mainClass;
      @Nonnull
      private final List<Class<?>> dependencies = new ArrayList<>();

      private Builder(@Nonnull PluginIdentifier identifier, @Nonnull Class<?> mainClass) {
         this.identifier = identifier;
         this.mainClass = mainClass;
      }

      @Nonnull
      public PluginManifest.Builder depends(@Nonnull Class<?>... mainClasses) {
         // List.of rejects a null class with NullPointerException; duplicates are kept.
         this.dependencies.addAll(List.of(mainClasses));
         return this;
      }

      @Nonnull
      public PluginManifest build() {
         // build can be called more than once, and each manifest copies the list as it stands at
         // that call.
         return new PluginManifest(this.identifier, this.mainClass, this.dependencies);
      }
   }
}
