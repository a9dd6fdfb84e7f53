/*
 * Holds the list of global world events for one world, as decoded from the gameplay config by
 * CODEC. The plugin's ticking system reads it on a world's first tick.
 */
package com.hypixel.hytale.builtin.adventure.worldevents;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

/**
 * The world events section of a gameplay config ("Plugin" / "WorldEvents"): the global events a world takes part in.
 */
public class WorldEventsConfig {
   public static final BuilderCodec<WorldEventsConfig> CODEC = BuilderCodec.builder(WorldEventsConfig.class, WorldEventsConfig::new)
      .append(
         new KeyedCodec<>("GlobalEvents", new ArrayCodec<>(WorldEventRecord.CODEC, WorldEventRecord[]::new)),
         (config, events) -> config.globalEvents = events != null ? events : new WorldEventRecord[0],
         config -> config.globalEvents
      )
      .documentation("The global world-events this world runs while they are active.")
      .add()
      .build();
   public WorldEventRecord[] globalEvents = new WorldEventRecord[0];
}
