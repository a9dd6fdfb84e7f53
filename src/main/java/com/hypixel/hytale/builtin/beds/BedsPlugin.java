/*
 * Registers, as a core plugin that depends on mounts and collision, a single entity-store system
 * for getting out of a bed.
 */
package com.hypixel.hytale.builtin.beds;

import com.hypixel.hytale.builtin.beds.sleep.systems.player.FindBedExitSystem;
import com.hypixel.hytale.builtin.mounts.MountPlugin;
import com.hypixel.hytale.builtin.mounts.MountedComponent;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.server.core.modules.collision.CollisionModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;

import javax.annotation.Nonnull;

/**
 * Beds: a player who gets out of a bed is put on a free cell beside it.
 */
public class BedsPlugin extends JavaPlugin {
   @Nonnull
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(BedsPlugin.class).depends(MountPlugin.class, CollisionModule.class).build();

   public BedsPlugin(@Nonnull JavaPluginInit init) {
      super(init);
   }

   @Override
   protected void setup() {
      // The system receives the mounted component type from MountPlugin.
      this.getEntityStoreRegistry().registerSystem(new FindBedExitSystem(MountedComponent.getComponentType()));
   }
}
