/*
 * Core plugin that depends on BlockModule and publishes itself through a static field set in its
 * constructor. get returns the plugin constructed most recently, or null before any has been
 * constructed.
 */
package com.hypixel.hytale.builtin.instances;

import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import javax.annotation.Nonnull;

/**
 * Instances: owns the tasks its teleport blocks schedule (a trigger block removed after a delay), cancelled on
 * shutdown.
 */
public class InstancesPlugin extends JavaPlugin {
   /**
    * depends on BlockModule, so the plugin system has that module in place before this plugin.
    */
   @Nonnull
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(InstancesPlugin.class).depends(BlockModule.class).build();
   private static InstancesPlugin instance;

   public InstancesPlugin(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   public static InstancesPlugin get() {
      return instance;
   }
}
