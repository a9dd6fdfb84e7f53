/*
 * Registers the adventure camera plugin and keeps its single instance reachable through a static
 * accessor.
 */
package com.hypixel.hytale.builtin.adventure.camera;

import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import javax.annotation.Nonnull;

/**
 * Adventure camera features; its task registry runs the timed steps of cinematic teleports, which are cancelled when
 * the plugin shuts down.
 */
public class CameraPlugin extends JavaPlugin {
   private static CameraPlugin instance;

   public CameraPlugin(@Nonnull JavaPluginInit init) {
      super(init);
      // Publishing the instance in the constructor means get returns null until the plugin is
      // built.
      instance = this;
   }

   public static CameraPlugin get() {
      return instance;
   }
}
