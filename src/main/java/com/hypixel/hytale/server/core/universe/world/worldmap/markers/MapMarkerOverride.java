/*
 * Pairs a marker id with optional icon, name and visibility overrides, where a null component sets
 * nothing. The codec maps each component to its own key, and isEmpty tells whether any override is
 * set.
 */
package com.hypixel.hytale.server.core.universe.world.worldmap.markers;

import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.record.RecordCodec;
import com.hypixel.hytale.codec.validation.Validators;

import java.util.UUID;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public record MapMarkerOverride(@Nonnull UUID id, @Nullable String icon, @Nullable String name, @Nullable Boolean global) {
   /**
    * Only Id has a non-null validator; Icon, Name and Global have none, which matches their
    * nullable components.
    */
   public static final RecordCodec<MapMarkerOverride> CODEC = RecordCodec.builder(MapMarkerOverride.class)
      .append(
         new KeyedCodec<>("Id", RecordCodec.UUID_STRING),
         MapMarkerOverride::id,
         opts -> opts.documentation("The unique identifier of the map marker override.").addValidator(Validators.nonNull())
      )
      .append(
         new KeyedCodec<>("Icon", RecordCodec.STRING),
         MapMarkerOverride::icon,
         opts -> opts.documentation("Optional icon override to apply to matching map markers.")
      )
      .append(
         new KeyedCodec<>("Name", RecordCodec.STRING),
         MapMarkerOverride::name,
         opts -> opts.documentation("Optional name override to apply to matching map markers. The value is a localization key.")
      )
      .append(
         new KeyedCodec<>("Global", RecordCodec.BOOLEAN),
         MapMarkerOverride::global,
         opts -> opts.documentation(
               "Optional flag to override the visibility behavior of the map marker. TRUE makes it globally visible. FALSE makes it visible when within view-distance."
            )
      )
      .build(MapMarkerOverride::new);

   /**
    * Each call draws a fresh random UUID, so two overrides built from the same values are still
    * unequal, since record equality compares the id too.
    */
   public MapMarkerOverride(@Nullable String icon, @Nullable String name, @Nullable Boolean global) {
      this(UUID.randomUUID(), icon, name, global);
   }

   public boolean isEmpty() {
      // The id is ignored here, so new MapMarkerOverride(null, null, null) counts as empty even
      // though it has a UUID.
      return this.icon == null && this.name == null && this.global == null;
   }
}
