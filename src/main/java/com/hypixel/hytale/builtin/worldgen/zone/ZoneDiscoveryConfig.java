/*
 * Describes a zone's discovery notification and builds one from optional config values, falling
 * back field by field to DEFAULT.
 */
package com.hypixel.hytale.builtin.worldgen.zone;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The notification shown when a player enters a zone. Durations are in seconds.
 */
public record ZoneDiscoveryConfig(
   boolean display,
   @Nonnull String zoneName,
   @Nullable String soundEventId,
   @Nullable String icon,
   boolean major,
   float duration,
   float fadeInDuration,
   float fadeOutDuration
) {
   /**
    * Not displayed by default, so a zone built without explicit settings shows no notification;
    * fade in and fade out take 1.5 seconds each.
    */
   public static final ZoneDiscoveryConfig DEFAULT = new ZoneDiscoveryConfig(false, "Void", null, null, true, 4.0F, 1.5F, 1.5F);

   /**
    * Null values take the defaults of DEFAULT.
    */
   @Nonnull
   public static ZoneDiscoveryConfig of(
      @Nullable Boolean display,
      @Nullable String zoneName,
      @Nullable String soundEventId,
      @Nullable String icon,
      @Nullable Boolean major,
      @Nullable Float duration,
      @Nullable Float fadeInDuration,
      @Nullable Float fadeOutDuration
   ) {
      // soundEventId and icon have no fallback and stay null when not given. Every other field
      // takes DEFAULT's value, so a missing duration becomes 4 seconds and a missing display flag
      // becomes false.
      return new ZoneDiscoveryConfig(
         display == null ? DEFAULT.display : display,
         zoneName == null ? DEFAULT.zoneName : zoneName,
         soundEventId,
         icon,
         major == null ? DEFAULT.major : major,
         duration == null ? DEFAULT.duration : duration,
         fadeInDuration == null ? DEFAULT.fadeInDuration : fadeInDuration,
         fadeOutDuration == null ? DEFAULT.fadeOutDuration : fadeOutDuration
      );
   }
}
