/*
 * Holds the map settings inside a single immutable SettingsPacket, so the value the server reads
 * and the value sent to players are the same object.
 */
package com.hypixel.hytale.server.core.universe.world.worldmap;

import javax.annotation.Nonnull;

/**
 * How a world's map is shown: whether it is on, and the image pixels per block (scale 1 gives 32 pixels per chunk).
 */
public class WorldMapSettings {
   @Nonnull
   public static final WorldMapSettings DISABLED = new WorldMapSettings(false, 1.0F);
   @Nonnull
   private final WorldMapSettings.SettingsPacket settingsPacket;

   public WorldMapSettings(boolean enabled, float imageScale) {
      this.settingsPacket = new WorldMapSettings.SettingsPacket(enabled, imageScale);
   }

   public float getImageScale() {
      // Read from the packet, so the scale the server uses can never differ from the one players
      // are told.
      return this.settingsPacket.imageScale;
   }

   @Nonnull
   public WorldMapSettings.SettingsPacket getSettingsPacket() {
      return this.settingsPacket;
   }

   /**
    * What players are told about the map. The protocol of this sample has no map settings packet, so it is a plain
    * holder here.
    */
   public static final class SettingsPacket {
      public final boolean enabled;
      public final float imageScale;

      public SettingsPacket(boolean enabled, float imageScale) {
         this.enabled = enabled;
         this.imageScale = imageScale;
      }
   }
}
