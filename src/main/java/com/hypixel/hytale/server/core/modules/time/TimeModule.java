/*
 * Registers the two time resources on every entity store, plus one ticking system that moves them.
 * On each tick the system first advances TimeResource by the real time step, then
 * WorldTimeResource with the config of the store's world, so the pause flag is read fresh every
 * tick. The resource types are fields filled in setup, and the getters return null before it runs.
 */
package com.hypixel.hytale.server.core.modules.time;

import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Gives every world's entity store a game clock, {@link TimeResource}, and a time of day, {@link WorldTimeResource},
 * both advanced on each tick.
 */
public class TimeModule extends JavaPlugin {
   private static TimeModule instance;
   private ResourceType<EntityStore, TimeResource> timeResourceType;
   private ResourceType<EntityStore, WorldTimeResource> worldTimeResourceType;

   public TimeModule(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   @Nonnull
   public static TimeModule get() {
      return instance;
   }

   @Override
   protected void setup() {
      this.timeResourceType = this.getEntityStoreRegistry().registerResource(TimeResource.class, TimeResource::new);
      this.worldTimeResourceType = this.getEntityStoreRegistry().registerResource(WorldTimeResource.class, WorldTimeResource::new);
      // Copies the types into effectively final locals that the anonymous system captures, so each
      // tick uses the types resolved here.
      ResourceType<EntityStore, TimeResource> type = this.timeResourceType;
      ResourceType<EntityStore, WorldTimeResource> worldTimeType = this.worldTimeResourceType;
      this.getEntityStoreRegistry().registerSystem(new TickingSystem<EntityStore>() {
         @Override
         public void tick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
            store.getResource(type).advance(dt);
            store.getResource(worldTimeType).tick(dt, store.getExternalData().getWorld().getWorldConfig());
         }
      });
   }

   @Nonnull
   public ResourceType<EntityStore, TimeResource> getTimeResourceType() {
      return this.timeResourceType;
   }

   @Nonnull
   public ResourceType<EntityStore, WorldTimeResource> getWorldTimeResourceType() {
      return this.worldTimeResourceType;
   }
}
