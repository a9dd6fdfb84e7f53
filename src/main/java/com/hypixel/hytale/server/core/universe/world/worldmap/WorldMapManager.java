package com.hypixel.hytale.server.core.universe.world.worldmap;

import com.hypixel.hytale.server.core.universe.world.World;

import it.unimi.dsi.fastutil.longs.LongSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The world map of one world: the installed map generator with its settings, the image cache and the refresh of
 * images whose chunks changed.
 */
public class WorldMapManager {
   private final WorldMapImageCache imageCache = new WorldMapImageCache();
   @Nonnull
   private final WorldMapRefreshHandler refreshHandler;

   public WorldMapManager(@Nonnull World world) {
      this.refreshHandler = new WorldMapRefreshHandler(this, world);
   }

   @Nonnull
   public WorldMapRefreshHandler getRefreshHandler() {
      return this.refreshHandler;
   }

   @Nullable
   public IWorldMap getGenerator() {
      return this.imageCache.installation().generator();
   }

   @Nonnull
   public WorldMapSettings getWorldMapSettings() {
      return this.imageCache.installation().settings();
   }

   public boolean isWorldMapEnabled() {
      return this.getGenerator() != null && this.getWorldMapSettings().getSettingsPacket().enabled;
   }

   /**
    * Installs a map generator (null for none). Images of the old one are dropped and their waiters get null.
    */
   public void setGenerator(@Nullable IWorldMap generator) {
      IWorldMap old = this.getGenerator();
      WorldMapImageCache.Reset reset = this.imageCache.install(generator, generator == null ? WorldMapSettings.DISABLED : generator.getWorldMapSettings());
      WorldMapImageCache.settle(reset.pending());
      this.refreshHandler.clear();
      if (old != null && old != generator) {
         old.shutdown();
      }
   }

   /**
    * Drops the images of the changed chunks and returns those that were cached, so they are sent again.
    */
   @Nonnull
   public LongSet invalidateImagesForRefresh(@Nonnull LongSet chunks) {
      return this.imageCache.invalidateForRefresh(chunks);
   }
}
