/*
 * Builds tag predicates over volumes and uses them, with an optional distance limit, to pick
 * volumes out of a manager; the predicate from composeTagFilter is meant to be passed as the
 * filter of collectTargets.
 */
package com.hypixel.hytale.builtin.triggervolumes.effect.builtin;

import com.hypixel.hytale.builtin.triggervolumes.manager.TriggerVolumeManager;
import com.hypixel.hytale.builtin.triggervolumes.manager.VolumeEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3dc;

/**
 * Selects trigger volumes by tag and distance, for effects and signals aimed at other volumes.
 */
public final class TaggedVolumeEffectUtil {
   private TaggedVolumeEffectUtil() {
   }

   /**
    * No key matches every volume; a key alone matches volumes carrying that tag; a key and value match only that
    * value.
    */
   @Nonnull
   public static Predicate<VolumeEntry> composeTagFilter(@Nullable String key, @Nullable String value) {
      // A value given without a key is ignored here, so every volume passes.
      if (key == null) {
         return volume -> true;
      }

      return volume -> {
         String tag = volume.getTags().get(key);
         // Example: with key "zone" and value "a", a volume tagged zone=a passes, one tagged
         // zone=b fails, and one with no zone tag fails. The comparison uses String.equals, so it
         // is exact and case-sensitive.
         return tag != null && (value == null || value.equals(tag));
      };
   }

   /**
    * The matching volumes whose centre lies within the radius of the origin, or every matching volume when the radius
    * is 0 or less.
    */
   @Nonnull
   public static List<VolumeEntry> collectTargets(
      @Nonnull TriggerVolumeManager manager, @Nonnull Predicate<VolumeEntry> filter, double radius, @Nonnull Vector3dc origin
   ) {
      List<VolumeEntry> targets = new ArrayList<>();
      // The radius is squared once, so each volume is compared by squared distance with no square
      // root. A radius of 5 gives 25, so a centre exactly 5 away is kept.
      double radiusSq = radius * radius;

      for (VolumeEntry volume : manager.getVolumes()) {
         // The filter runs first, so distance is measured only for matching volumes.
         if (filter.test(volume) && (radius <= 0.0 || volume.getPosition().distanceSquared(origin) <= radiusSq)) {
            targets.add(volume);
         }
      }

      return targets;
   }
}
