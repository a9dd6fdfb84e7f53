/*
 * Describes a compass alert for a map marker: an optional icon and tint, how long the alert shows,
 * and how long it waits to come into view. It converts into the protocol's CompassAlertComponent.
 * CODEC reads and writes the config form: an absent Duration or Timeout falls back to 5 or 10
 * seconds, and decoded values must lie between 0 and 30 seconds.
 */
package com.hypixel.hytale.server.core.universe.world.worldmap.markers;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.validation.Validators;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.packets.worldmap.CompassAlertComponent;
import com.hypixel.hytale.server.core.codec.ProtocolCodecs;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class MapMarkerAlert {
   public static final float DEFAULT_DURATION_S = 5.0F;
   public static final float DEFAULT_TIMEOUT_S = 10.0F;
   public static final float MAX_DURATION_S = 30.0F;
   /**
    * On encode, a Duration or Timeout equal to its default is written as null so the field is left
    * out; on decode the icon passes through normalizeIcon, so an empty string reads as absent.
    */
   public static final BuilderCodec<MapMarkerAlert> CODEC = BuilderCodec.builder(MapMarkerAlert.class, MapMarkerAlert::new)
      .append(new KeyedCodec<>("Icon", Codec.STRING), (o, v) -> o.icon = normalizeIcon(v), o -> o.icon)
      .documentation("Optional icon shown during the alert, relative to UI/WorldMap/MapMarkers. Omit this field to keep the marker icon.")
      .add()
      .<Float>append(new KeyedCodec<>("Duration", Codec.FLOAT), (o, v) -> o.durationS = v != null ? v : 5.0F, o -> o.durationS == 5.0F ? null : o.durationS)
      .documentation("The time in seconds that the alert lasts. The timer starts the first time the marker is inside the compass field of view.")
      .addValidator(Validators.range(0.0F, 30.0F))
      .add()
      .<Float>append(new KeyedCodec<>("Timeout", Codec.FLOAT), (o, v) -> o.timeoutS = v != null ? v : 10.0F, o -> o.timeoutS == 10.0F ? null : o.timeoutS)
      .documentation(
         "The time in seconds that the alert waits for the marker to come inside the compass field of view. If it does not, the alert is removed."
      )
      .addValidator(Validators.range(0.0F, 30.0F))
      .add()
      .<Color>append(new KeyedCodec<>("Tint", ProtocolCodecs.COLOR), (o, v) -> o.tint = v, o -> o.tint)
      .documentation("Optional tint of the icon during the alert. Omit this field to keep the marker tint.")
      .add()
      .build();
   @Nullable
   private String icon;
   private float durationS = 5.0F;
   private float timeoutS = 10.0F;
   @Nullable
   private Color tint;

   public MapMarkerAlert() {
   }

   /**
    * The range checks are attached to the codec; this constructor stores both times as given and
    * only normalizes the icon.
    */
   public MapMarkerAlert(@Nullable String icon, float durationS, float timeoutS, @Nullable Color tint) {
      this.icon = normalizeIcon(icon);
      this.durationS = durationS;
      this.timeoutS = timeoutS;
      this.tint = tint;
   }

   @Nullable
   public String getIcon() {
      return this.icon;
   }

   public float getDurationS() {
      return this.durationS;
   }

   public float getTimeoutS() {
      return this.timeoutS;
   }

   @Nullable
   public Color getTint() {
      return this.tint;
   }

   @Nonnull
   public CompassAlertComponent toComponent() {
      // A null icon or tint is passed on unchanged as null.
      return new CompassAlertComponent(this.icon, this.durationS, this.timeoutS, this.tint);
   }

   @Nullable
   private static String normalizeIcon(@Nullable String icon) {
      // Turns an empty icon into null, so an empty icon and an omitted one behave the same.
      return icon != null && !icon.isEmpty() ? icon : null;
   }
}
