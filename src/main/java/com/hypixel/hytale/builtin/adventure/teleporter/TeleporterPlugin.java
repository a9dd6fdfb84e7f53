/*
 * Sets up the teleporter plugin. It registers the teleporter block component with its codec on the
 * chunk store and subscribes to the chunk section pre-load event. On each such load, the section's
 * teleporter warps are checked against this component type, and warps that have lost their
 * teleporter are removed.
 */
package com.hypixel.hytale.builtin.adventure.teleporter;

import com.hypixel.hytale.builtin.adventure.teleporter.component.Teleporter;
import com.hypixel.hytale.builtin.adventure.teleporter.util.OrphanedTeleporterWarps;
import com.hypixel.hytale.builtin.teleport.TeleportPlugin;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.events.ChunkSectionPreLoadProcessEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

/**
 * Teleporter blocks: their component, and the check, as each chunk section loads, that the teleporter warps in it
 * still have their teleporter (warps that lost it are removed).
 */
public class TeleporterPlugin extends JavaPlugin {
   /**
    * Declared as a core plugin that depends on TeleportPlugin, so that plugin is set up first.
    */
   @Nonnull
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(TeleporterPlugin.class).depends(TeleportPlugin.class).build();
   private static TeleporterPlugin instance;
   private ComponentType<ChunkStore, Teleporter> teleporterComponentType;

   public TeleporterPlugin(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   public static TeleporterPlugin get() {
      return instance;
   }

   @Override
   protected void setup() {
      // Registering with a name and codec lets the component be saved and loaded with chunks; the
      // type must exist before any section loads, which is why this runs in setup.
      this.teleporterComponentType = this.getChunkStoreRegistry().registerComponent(Teleporter.class, "Teleporter", Teleporter.CODEC);
      // The local copy is captured by the listener, so the lambda does not read the field at event
      // time.
      ComponentType<ChunkStore, Teleporter> type = this.teleporterComponentType;
      // The handler runs for every section pre-load, so the warp check repeats each time a section
      // loads.
      this.getEventRegistry().register(
         ChunkSectionPreLoadProcessEvent.class, (ChunkSectionPreLoadProcessEvent event) -> OrphanedTeleporterWarps.removeOrphanedTeleporterWarps(event, type)
      );
   }

   @Nonnull
   public ComponentType<ChunkStore, Teleporter> getTeleporterComponentType() {
      return this.teleporterComponentType;
   }
}
