/*
 * Plugin that owns the universe resource type for game flags. It exposes the type through a static
 * instance, which GameFlagsResource uses both to fetch the stored flags and to flush them.
 */
package com.hypixel.hytale.builtin.gameflags;

import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.resources.UniverseResourceType;

import javax.annotation.Nonnull;

/**
 * Game flags: declares the universe resource that holds them ({@link GameFlagsResource}).
 */
public class GameFlagsPlugin extends JavaPlugin {
   /**
    * Set by the constructor. get() returns null before the plugin exists.
    */
   private static GameFlagsPlugin instance;
   /**
    * Built at construction, keyed by GameFlagsResource.ID, with that class's codec and with its
    * no-argument constructor making a fresh resource.
    */
   private final UniverseResourceType<GameFlagsResource> resourceType = new UniverseResourceType<>(
      GameFlagsResource.ID, GameFlagsResource.CODEC, GameFlagsResource::new
   );

   public GameFlagsPlugin(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   public static GameFlagsPlugin get() {
      return instance;
   }

   @Nonnull
   public UniverseResourceType<GameFlagsResource> getResourceType() {
      return this.resourceType;
   }
}
