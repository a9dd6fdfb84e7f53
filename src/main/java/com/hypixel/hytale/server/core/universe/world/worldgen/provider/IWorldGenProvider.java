/*
 * A pluggable factory for chunk generators: CODEC dispatches on the "Type" key of the config to
 * the registered provider. That provider's getGenerator then builds the IWorldGen.
 */
package com.hypixel.hytale.server.core.universe.world.worldgen.provider;

import com.hypixel.hytale.codec.lookup.BuilderCodecMapCodec;
import com.hypixel.hytale.server.core.universe.world.worldgen.IWorldGen;
import com.hypixel.hytale.server.core.universe.world.worldgen.WorldGenLoadException;

import javax.annotation.Nonnull;

/**
 * Builds a world's chunk generator; the world's config picks the provider by its codec id.
 */
public interface IWorldGenProvider {
   @Nonnull
   BuilderCodecMapCodec<IWorldGenProvider> CODEC = new BuilderCodecMapCodec<>("Type");

   /**
    * Failure must be reported as WorldGenLoadException, because the result is declared non-null.
    */
   @Nonnull
   IWorldGen getGenerator() throws WorldGenLoadException;
}
