/*
 * Turns a list of plugin classes into running plugins. manifestOf reads each class's manifest,
 * order sorts the manifests so dependencies come first, and create instantiates each class through
 * its JavaPluginInit constructor. Each plugin is set up as soon as it is created, so its setup
 * sees its dependencies already set up. The plugins list keeps that order: start walks it forward
 * and shutdown walks it backward, so dependents stop before what they depend on.
 */
package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.common.plugin.ModLoadOrderException;
import com.hypixel.hytale.common.plugin.PluginIdentifier;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.logger.HytaleLogger;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.annotation.Nonnull;

/**
 * Creates the server's plugins from a fixed list of classes, in dependency order, sets each up, then starts them
 * all once the server has loaded its assets; at shutdown stops them in reverse order.
 */
public class PluginManager {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   @Nonnull
   private final List<PluginBase> plugins = new ArrayList<>();

   /** Creates every plugin of the list and sets it up, each after the plugins it depends on. */
   public void setup(@Nonnull List<Class<? extends JavaPlugin>> pluginClasses) throws ModLoadOrderException {
      // The whole list is ordered before any plugin is created, so a missing or cyclic dependency
      // throws before any constructor runs.
      for (PluginManifest manifest : order(pluginClasses.stream().map(PluginManager::manifestOf).toList())) {
         // If a constructor or a setup throws, the loop stops. A plugin whose setup failed has
         // already been added, so shutdown still reaches it.
         JavaPlugin plugin = create(manifest);
         this.plugins.add(plugin);
         plugin.setupPlugin();
      }
   }

   /** Starts the plugins that are set up, in the order they were set up. */
   public void start() {
      for (PluginBase plugin : this.plugins) {
         // A start that throws ends the loop and leaves the later plugins unstarted.
         plugin.startPlugin();
      }
      LOGGER.at(Level.INFO).log("Started %d plugins", this.plugins.size());
   }

   /** Shuts the plugins down, the last set up first. */
   public void shutdown() {
      for (int i = this.plugins.size() - 1; i >= 0; i--) {
         PluginBase plugin = this.plugins.get(i);
         // Each shutdown is caught on its own, so one failure doesn't stop the plugins set up
         // before it from shutting down.
         try {
            plugin.shutdownPlugin(true);
         } catch (RuntimeException e) {
            LOGGER.at(Level.SEVERE).withCause(e).log("Failed to shut down %s", plugin.getIdentifier());
         }
      }
      this.plugins.clear();
   }

   /** The plugin's static MANIFEST field, or a core manifest named after the class without dependencies. */
   @Nonnull
   static PluginManifest manifestOf(@Nonnull Class<? extends JavaPlugin> pluginClass) {
      try {
         // getField finds only public fields. A MANIFEST that is not static, or not a
         // PluginManifest, falls through to the core manifest below.
         Field field = pluginClass.getField("MANIFEST");
         if (Modifier.isStatic(field.getModifiers()) && field.get(null) instanceof PluginManifest manifest) {
            return manifest;
         }
      } catch (NoSuchFieldException | IllegalAccessException e) {
         // No manifest of its own: a plain core plugin.
      }
      return PluginManifest.corePlugin(pluginClass).build();
   }

   /** Orders the manifests so that each comes after the plugins it depends on; the list order breaks ties. */
   @Nonnull
   static List<PluginManifest> order(@Nonnull List<PluginManifest> manifests) throws ModLoadOrderException {
      // Keyed by main class in list order. A later manifest for the same class replaces the
      // earlier one but keeps its first position.
      Map<Class<?>, PluginManifest> byClass = new LinkedHashMap<>();
      for (PluginManifest manifest : manifests) {
         byClass.put(manifest.getMainClass(), manifest);
      }
      List<ModLoadOrderException.Entry> missing = new ArrayList<>();
      for (PluginManifest manifest : manifests) {
         // Dependencies are classes. Any class absent from the list is reported under the core
         // group with the class's simple name.
         List<PluginIdentifier> absent = manifest.getDependencies().stream()
            .filter(dependency -> !byClass.containsKey(dependency))
            .map(dependency -> new PluginIdentifier(PluginManifest.CORE_GROUP, dependency.getSimpleName()))
            .toList();
         if (!absent.isEmpty()) {
            missing.add(new ModLoadOrderException.Entry(manifest.getIdentifier(), absent, List.of()));
         }
      }
      // Every plugin's missing dependencies are gathered first, so a single exception lists them
      // all.
      if (!missing.isEmpty()) {
         throw new ModLoadOrderException(ModLoadOrderException.Type.MISSING_DEPENDENCY, missing);
      }
      List<PluginManifest> ordered = new ArrayList<>();
      Set<Class<?>> placed = new LinkedHashSet<>();
      Map<Class<?>, PluginManifest> waiting = new HashMap<>(byClass);
      // Each pass walks the list in order and places every waiting manifest whose dependencies are
      // all placed, including ones placed earlier in the same pass. For the list [C, B, A], where
      // C needs B and B needs A, pass one places A, pass two places B and pass three places C,
      // giving [A, B, C].
      while (!waiting.isEmpty()) {
         boolean progress = false;
         for (PluginManifest manifest : byClass.values()) {
            if (waiting.containsKey(manifest.getMainClass()) && placed.containsAll(manifest.getDependencies())) {
               ordered.add(manifest);
               placed.add(manifest.getMainClass());
               waiting.remove(manifest.getMainClass());
               progress = true;
            }
         }
         // A pass that places nothing leaves every remaining manifest waiting on another remaining
         // one. Each is reported with the still-waiting dependencies that block it.
         if (!progress) {
            List<ModLoadOrderException.Entry> cycle = new ArrayList<>();
            for (PluginManifest manifest : byClass.values()) {
               if (waiting.containsKey(manifest.getMainClass())) {
                  List<PluginIdentifier> blockers = manifest.getDependencies().stream()
                     .filter(waiting::containsKey)
                     .map(dependency -> waiting.get(dependency).getIdentifier())
                     .toList();
                  cycle.add(new ModLoadOrderException.Entry(manifest.getIdentifier(), blockers, List.of()));
               }
            }
            throw new ModLoadOrderException(ModLoadOrderException.Type.CYCLIC_DEPENDENCY, cycle);
         }
      }
      return ordered;
   }

   @Nonnull
   private static JavaPlugin create(@Nonnull PluginManifest manifest) {
      try {
         // Needs a public constructor taking exactly a JavaPluginInit, since getConstructor finds
         // only public ones.
         return (JavaPlugin) manifest.getMainClass().getConstructor(JavaPluginInit.class).newInstance(new JavaPluginInit(manifest));
      } catch (InvocationTargetException e) {
         // Unwraps the reflection wrapper so the reported cause is the exception the plugin's
         // constructor threw.
         throw new IllegalStateException("Failed to create " + manifest.getIdentifier(), e.getCause());
      } catch (ReflectiveOperationException e) {
         throw new IllegalStateException("Failed to create " + manifest.getIdentifier(), e);
      }
   }
}
