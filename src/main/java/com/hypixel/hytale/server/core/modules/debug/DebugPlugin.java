/*
 * Core plugin whose setup adds a single command tree, rooted at debug, to the server's command
 * registry.
 */
package com.hypixel.hytale.server.core.modules.debug;

import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.server.core.modules.debug.commands.DebugCommand;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import javax.annotation.Nonnull;

/**
 * Registers the {@code debug} command.
 */
public class DebugPlugin extends JavaPlugin {
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(DebugPlugin.class).build();

   public DebugPlugin(@Nonnull JavaPluginInit init) {
      super(init);
   }

   @Override
   protected void setup() {
      // This runs during setup, so the command exists only once the plugin system has called
      // setup.
      this.getCommandRegistry().registerCommand(new DebugCommand());
   }
}
