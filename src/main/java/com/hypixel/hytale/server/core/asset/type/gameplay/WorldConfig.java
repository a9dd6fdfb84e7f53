/*
 * Decodes the world rules of a gameplay config through CODEC, which maps the
 * BlockPlacementFragilityTimer key onto a float field that other code reads through the getter.
 */
package com.hypixel.hytale.server.core.asset.type.gameplay;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nonnull;

/**
 * The world rules of a gameplay config.
 */
public class WorldConfig {
   @Nonnull
   public static final BuilderCodec<WorldConfig> CODEC = BuilderCodec.builder(WorldConfig.class, WorldConfig::new)
      .append(
         new KeyedCodec<>("BlockPlacementFragilityTimer", Codec.FLOAT),
         (o, v) -> o.blockPlacementFragilityTimer = v,
         o -> o.blockPlacementFragilityTimer
      )
      .documentation("Seconds a newly placed block stays fragile; 0 or less makes placed blocks not fragile.")
      .add()
      .build();
   /**
    * Starts at 0.0F, which the documented rule reads as placed blocks not being fragile.
    */
   protected float blockPlacementFragilityTimer;

   public float getBlockPlacementFragilityTimer() {
      return this.blockPlacementFragilityTimer;
   }
}
