/*
 * Universe resource that holds an integer level for each flag id in a concurrent map. It is
 * reached through get(), which looks it up with GameFlagsPlugin's resource type. Only non-zero
 * levels are stored: setLevel removes a flag set to 0, and asks the universe to flush the resource
 * only when the effective level changed.
 */
package com.hypixel.hytale.builtin.gameflags;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.map.MapCodec;
import com.hypixel.hytale.server.core.universe.Universe;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * The universe-wide game flags: a level per flag id, 0 for a flag never set. Kept in the universe resource storage
 * and saved whenever a level changes.
 */
public class GameFlagsResource {
   public static final String ID = "GameFlags";
   public static final BuilderCodec<GameFlagsResource> CODEC = BuilderCodec.builder(GameFlagsResource.class, GameFlagsResource::new)
      .append(
         new KeyedCodec<>("Levels", new MapCodec<>(Codec.INTEGER, ConcurrentHashMap::new)),
         (flags, levels) -> {
            // Clears first, so the instance holds exactly the saved map afterwards. A null map
            // leaves it empty.
            flags.levels.clear();
            if (levels != null) {
               flags.levels.putAll(levels);
            }
         },
         flags -> flags.levels
      )
      .documentation("The level of each game flag that has been set.")
      .add()
      .build();
   /**
    * Concurrent, so reads and writes from several threads need no outer lock.
    */
   private final Map<String, Integer> levels = new ConcurrentHashMap<>();

   @Nonnull
   public static GameFlagsResource get() {
      return Universe.get().getResource(GameFlagsPlugin.get().getResourceType());
   }

   public int getLevel(@Nonnull String flagId) {
      // A flag that was never set, or was set to 0, reads as 0.
      return this.levels.getOrDefault(flagId, 0);
   }

   /**
    * Sets the flag's level and saves the flags when it changed.
    */
   public void setLevel(@Nonnull String flagId, int level) {
      // For example, setting 3 on an unset flag puts it, old is null and counts as 0, so it
      // flushes. Setting 0 on an unset flag removes nothing, and 0 equals 0, so it does not flush.
      // Setting 3 over 3 also does not flush.
      Integer old = level == 0 ? this.levels.remove(flagId) : this.levels.put(flagId, level);
      if ((old != null ? old : 0) != level) {
         Universe.get().flushResource(GameFlagsPlugin.get().getResourceType());
      }
   }
}
