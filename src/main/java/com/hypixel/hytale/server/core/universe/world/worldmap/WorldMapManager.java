/*
 * Coordinates one world's map. The image cache holds the installed generator, its settings and the
 * rendered images, and the refresh handler tracks chunks that changed. Each player's tracker moves
 * that player's view along. tick drives these three in that order on the world thread,
 * setGenerator swaps the installation, and requestImage and invalidateImagesForRefresh go straight
 * to the cache. Generator and settings are read from the cache's single installation rather than
 * kept in fields, so they always change together.
 */
package com.hypixel.hytale.server.core.universe.world.worldmap;

import com.hypixel.hytale.protocol.packets.worldmap.MapImage;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The world map of one world: the installed map generator with its settings, the image cache and the refresh of
 * images whose chunks changed.
 */
public class WorldMapManager {
   /** How many queued images start rendering in one tick. */
   private static final int IMAGES_PER_TICK = 16;
   /**
    * The sole owner of generator, settings and images; the manager keeps no copy of them.
    */
   private final WorldMapImageCache imageCache = new WorldMapImageCache();
   @Nonnull
   private final World world;
   @Nonnull
   private final WorldMapRefreshHandler refreshHandler;

   public WorldMapManager(@Nonnull World world) {
      this.world = world;
      // The handler is given this manager as well as the world, so it can reach the cache through
      // it.
      this.refreshHandler = new WorldMapRefreshHandler(this, world);
   }

   /**
    * Runs on the world thread each tick: renders queued images, refreshes those whose chunks changed, and moves each
    * player's map along.
    */
   public void tick(float dt) {
      // Starts at most IMAGES_PER_TICK queued images per tick. Render failures are logged no more
      // than once a minute, so a failing generator cannot flood the log every tick.
      this.imageCache.generateBatch(this.world, IMAGES_PER_TICK, error -> this.world.getLogger()
         .at(Level.WARNING)
         .atMostEvery(1, TimeUnit.MINUTES)
         .withCause(error)
         .log("World map images failed to render"));
      this.refreshHandler.tick(dt);

      // The trackers run last, after this tick's images have been rendered and refreshed.
      for (PlayerRef player : this.world.getPlayerRefs()) {
         player.getWorldMapTracker().tick(this.world, player);
      }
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
      // The map is off when no generator is installed or when the installed settings say disabled.
      return this.getGenerator() != null && this.getWorldMapSettings().getSettingsPacket().enabled;
   }

   /**
    * Installs a map generator (null for none). Images of the old one are dropped and their waiters get null.
    */
   public void setGenerator(@Nullable IWorldMap generator) {
      IWorldMap old = this.getGenerator();
      // A null generator installs WorldMapSettings.DISABLED, so removing the generator leaves
      // disabled settings rather than none.
      WorldMapImageCache.Reset reset = this.imageCache.install(generator, generator == null ? WorldMapSettings.DISABLED : generator.getWorldMapSettings());
      // Completes the futures that were still waiting on images of the old installation.
      WorldMapImageCache.settle(reset.pending());
      // Refreshes still queued belonged to the old generator's images, so they are dropped.
      this.refreshHandler.clear();
      // The old generator is shut down only after the new one is installed, and not when the same
      // instance is installed again.
      if (old != null && old != generator) {
         old.shutdown();
      }
   }

   /**
    * The image of the chunk, rendered by a later tick unless it is cached; the future completes with null when the
    * map is off.
    */
   @Nonnull
   public CompletableFuture<MapImage> requestImage(long chunkIndex) {
      return this.imageCache.request(chunkIndex);
   }

   /**
    * Drops the images of the changed chunks and returns those that were cached, so they are sent again.
    */
   @Nonnull
   public LongSet invalidateImagesForRefresh(@Nonnull LongSet chunks) {
      return this.imageCache.invalidateForRefresh(chunks);
   }
}
