package com.hypixel.hytale.server.core.modules.interaction.interaction.config;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.map.EnumMapCodec;
import com.hypixel.hytale.protocol.GameMode;

import java.util.EnumMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * How an item's interactions reach: the use distance in blocks, per game mode. A game mode the item does not name
 * keeps the default distance.
 */
public class InteractionConfiguration {
   public static final BuilderCodec<InteractionConfiguration> CODEC = BuilderCodec.builder(InteractionConfiguration.class, InteractionConfiguration::new)
      .append(
         new KeyedCodec<>("UseDistance", new EnumMapCodec<>(GameMode.class, Codec.FLOAT)),
         (config, distances) -> config.useDistance.putAll(distances),
         config -> config.useDistance
      )
      .add()
      .build();
   @Nonnull
   public static final InteractionConfiguration DEFAULT = new InteractionConfiguration();
   @Nonnull
   private final Map<GameMode, Float> useDistance = new EnumMap<>(Map.of(GameMode.Adventure, 5.0F, GameMode.Creative, 6.0F));

   public float getUseDistance(@Nonnull GameMode gameMode) {
      return this.useDistance.get(gameMode);
   }
}
