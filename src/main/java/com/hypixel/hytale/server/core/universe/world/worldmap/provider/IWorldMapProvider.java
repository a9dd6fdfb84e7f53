/*
 * A factory for a world's map generator. getGenerator accepts a null world and reports failure as
 * WorldMapLoadException, never as a null result.
 */
package com.hypixel.hytale.server.core.universe.world.worldmap.provider;

import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.worldmap.IWorldMap;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapLoadException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A world generator that also draws the world map.
 */
public interface IWorldMapProvider {
   @Nonnull
   IWorldMap getGenerator(@Nullable World world) throws WorldMapLoadException;
}
