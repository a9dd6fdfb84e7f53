/*
 * Registers the "WorldEvents" gameplay config section, the per-world ActiveWorldEvents resource
 * and a ticking system. It also keeps the universe-wide GlobalWorldEventManager resource type. The
 * ticking system runs the global manager's startup and starts the world's configured global events
 * the first time it ticks in each world. start() runs the legacy migration. shutdown() stops the
 * global manager, but only while a universe exists.
 */
package com.hypixel.hytale.builtin.adventure.worldevents;

import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.asset.type.gameplay.GameplayPluginConfig;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.resources.UniverseResourceType;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * World events: the "WorldEvents" gameplay config section, the running events of each world and the universe-wide
 * set of active global events. At start the legacy events file is migrated; on a world's first tick (the universe
 * exists by then) the global event runner starts, and the world starts the active global events of its config.
 */
public class WorldEventsPlugin extends JavaPlugin {
   private static WorldEventsPlugin instance;
   private final UniverseResourceType<GlobalWorldEventManager> globalEventsResourceType = new UniverseResourceType<>(
      GlobalWorldEventManager.ID, GlobalWorldEventManager.CODEC, GlobalWorldEventManager::new
   );
   private ResourceType<EntityStore, ActiveWorldEvents> activeEventsResourceType;

   public WorldEventsPlugin(@Nonnull JavaPluginInit init) {
      super(init);
      // get() returns null until this constructor has run.
      instance = this;
   }

   public static WorldEventsPlugin get() {
      return instance;
   }

   @Override
   protected void setup() {
      GameplayPluginConfig.register("WorldEvents", WorldEventsConfig.class, WorldEventsConfig.CODEC);
      this.activeEventsResourceType = this.getEntityStoreRegistry().registerResource(ActiveWorldEvents.class, ActiveWorldEvents::new);
      // Copied into a local variable so the anonymous system captures the type that setup() just
      // registered.
      ResourceType<EntityStore, ActiveWorldEvents> type = this.activeEventsResourceType;
      this.getEntityStoreRegistry().registerSystem(new TickingSystem<EntityStore>() {
         @Override
         public void tick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
            ActiveWorldEvents active = store.getResource(type);
            // The flag is set before any of the work below. Later ticks then skip the block even
            // if startup or start fails.
            if (!active.globalEventsStarted) {
               active.globalEventsStarted = true;
               // Runs once for each world, on that world's first tick.
               GlobalWorldEventManager.get().startup();
               WorldEventsConfig config = store.getExternalData().getWorld().getGameplayConfig().getPluginConfig().get(WorldEventsConfig.class);
               // A world whose gameplay config has no WorldEvents section only runs startup and
               // starts no global events.
               if (config != null) {
                  GlobalWorldEventManager.get().start(store, config.globalEvents);
               }
            }
         }
      });
   }

   @Override
   protected void start() {
      LegacyEventsMigration.run();
   }

   @Override
   protected void shutdown() {
      // Shutdown is skipped when no universe exists.
      if (Universe.get() != null) {
         GlobalWorldEventManager.get().shutdown();
      }
   }

   @Nonnull
   public UniverseResourceType<GlobalWorldEventManager> getGlobalEventsResourceType() {
      return this.globalEventsResourceType;
   }

   @Nonnull
   public ResourceType<EntityStore, ActiveWorldEvents> getActiveEventsResourceType() {
      return this.activeEventsResourceType;
   }
}
