/*
 * Maps world names to one player's per-world data and creates each entry on first request. The
 * concurrent map's computeIfAbsent gives callers asking for the same world one shared object.
 */
package com.hypixel.hytale.server.core.entity.entities.player.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * A player's saved data, with one part per world.
 */
public class PlayerConfigData {
   @Nonnull
   private final Map<String, PlayerWorldData> perWorldData = new ConcurrentHashMap<>();

   /**
    * The data for the named world, made empty on first use.
    */
   @Nonnull
   public PlayerWorldData getPerWorldData(@Nonnull String worldName) {
      return this.perWorldData.computeIfAbsent(worldName, name -> new PlayerWorldData());
   }
}
