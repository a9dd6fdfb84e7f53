/*
 * Describes one world event as loaded through CODEC from a world's gameplay config: an optional
 * UUID read from a string, and an optional location config. The location config is chosen by its
 * "Type" key. EventStartAction uses the id to avoid starting an event twice, and uses location()
 * to build the search for positions.
 */
package com.hypixel.hytale.builtin.adventure.worldevents;

import com.hypixel.hytale.builtin.adventure.worldevents.condition.location.EventLocation;
import com.hypixel.hytale.builtin.adventure.worldevents.condition.location.NoLocation;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A world event as a world's config describes it: its id and where it takes place (no location when absent).
 */
public final class WorldEventRecord {
   public static final BuilderCodec<WorldEventRecord> CODEC = BuilderCodec.builder(WorldEventRecord.class, WorldEventRecord::new)
      .append(new KeyedCodec<>("Id", Codec.UUID_STRING), (event, id) -> event.id = id, event -> event.id)
      .documentation("The id that starts and stops this event.")
      .add()
      .append(new KeyedCodec<>("Location", EventLocation.Config.TYPE_CODEC), (event, location) -> event.location = location, event -> event.location)
      .documentation("Where the event takes place.")
      .add()
      .build();
   @Nullable
   private UUID id;
   @Nullable
   private EventLocation.Config location;

   /**
    * Used only by CODEC, which creates an empty record and then fills its fields through the
    * setters.
    */
   private WorldEventRecord() {
   }

   public WorldEventRecord(@Nullable UUID id, @Nullable EventLocation.Config location) {
      this.id = id;
      this.location = location;
   }

   @Nullable
   public UUID id() {
      return this.id;
   }

   @Nonnull
   public EventLocation.Config location() {
      // A missing location gives the shared NoLocation config, so callers always get a config they
      // can create() from.
      return this.location != null ? this.location : NoLocation.Config.INSTANCE;
   }
}
