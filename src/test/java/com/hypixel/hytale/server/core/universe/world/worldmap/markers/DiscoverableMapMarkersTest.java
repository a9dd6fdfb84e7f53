/*
 * Tests the view-cone check of DiscoverableMapMarkers. Each call passes the marker's offset, then
 * the look direction, then the cosine of half the field of view, then the squared distance limit.
 * It also tests that checkViewCone rejects bad settings.
 */
package com.hypixel.hytale.server.core.universe.world.worldmap.markers;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The view cone a player discovers markers in: half the field of view each side of the look, within the distance.
 */
class DiscoverableMapMarkersTest {
   @Test
   void viewCone() {
      double cos45 = Math.cos(Math.toRadians(45.0));
      // Looking along -Z with a 90 degree field of view, 10 blocks far.
      assertTrue(DiscoverableMapMarkers.isInViewCone(1.0, 0.0, -5.0, 0.0, 0.0, -1.0, cos45, 100.0));
      // (6, 0, -5) is about 7.8 blocks away, so it is in range. But it is about 50 degrees off the
      // look, and cos 50 is about 0.64, below cos 45 of about 0.71, so it lies outside the cone.
      assertFalse(DiscoverableMapMarkers.isInViewCone(6.0, 0.0, -5.0, 0.0, 0.0, -1.0, cos45, 100.0));
      // This one is straight ahead, but 11 squared is 121, which exceeds the squared limit of 100.
      assertFalse(DiscoverableMapMarkers.isInViewCone(0.0, 0.0, -11.0, 0.0, 0.0, -1.0, cos45, 100.0));
      // 360 degrees sees behind too.
      assertTrue(DiscoverableMapMarkers.isInViewCone(0.0, 0.0, 5.0, 0.0, 0.0, -1.0, -1.0, 100.0));
      // A zero field of view throws, and so does a non-finite distance on the next line.
      assertThrows(IllegalArgumentException.class, () -> DiscoverableMapMarkers.checkViewCone(0.0F, 10.0));
      assertThrows(IllegalArgumentException.class, () -> DiscoverableMapMarkers.checkViewCone(90.0F, Double.POSITIVE_INFINITY));
   }
}
