package com.hypixel.hytale.protocol.packets.worldmap;

import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.RoundTrip;

import java.util.List;

import org.junit.jupiter.api.Test;

class WorldMapStructuresTest {
   @Test
   void mapImagesAndMarkersRoundTrip() {
      for (MapImage image : List.of(new MapImage(2, 2, new int[]{0xFF000000, 0xFFFFFFFF, 0x80FF0000, 0}), new MapImage())) {
         RoundTrip.check(image, MapImage::computeSize, MapImage::serialize, MapImage::toObject);
      }

      CompassAlertComponent alert = new CompassAlertComponent("Alert.png", 5.0F, 10.0F, new Color((byte)255, (byte)0, (byte)0));
      for (MapMarker marker : List.of(
         new MapMarker("spawn", "Spawn", "Home.png", 0.5, 64.0, -12.25, MapMarkerIconSize.Large, "Compass.png", alert),
         new MapMarker("poi", "", "Poi.png", 0.0, 0.0, 0.0, MapMarkerIconSize.Default, null, new CompassAlertComponent(null, 0.0F, 30.0F, null)),
         new MapMarker()
      )) {
         RoundTrip.check(marker, MapMarker::computeSize, MapMarker::serialize, MapMarker::toObject);
      }
   }
}
