/*
 * Adds markers to a BlockMapMarkersResource, encodes it with its CODEC to BSON, decodes it again,
 * and compares the fields of the marker that comes back. It also decodes a hand-written version 0
 * document whose marker keys are packed position longs. An entry whose key is not a number is
 * dropped, and fields missing from the old layout take defaults.
 */
package com.hypixel.hytale.server.core.universe.world.meta.state;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.math.block.BlockUtil;
import com.hypixel.hytale.protocol.Color;
import com.hypixel.hytale.protocol.packets.worldmap.MapMarkerIconSize;
import com.hypixel.hytale.server.core.universe.world.worldmap.markers.MapMarkerAlert;

import java.util.List;

import org.bson.BsonDocument;
import org.joml.Vector3i;
import org.junit.jupiter.api.Test;

/**
 * Marker ids survive replacement at a position; saved markers round-trip with their icon size and alert, and the
 * version 0 layout (packed position keys) still loads.
 */
class BlockMapMarkersResourceTest {
   @Test
   void replacingKeepsTheIdAndSavedMarkersRoundTrip() {
      BlockMapMarkersResource resource = new BlockMapMarkersResource();
      String id = resource.addMarker(new Vector3i(4, 64, -2), "Camp", "Camp.png").getMarkerId();
      MapMarkerAlert alert = new MapMarkerAlert("", 3.0F, 10.0F, new Color((byte)-1, (byte)0, (byte)16));
      // A second marker at the same position replaces the first, but it keeps the first marker's
      // id.
      resource.addMarker(new Vector3i(4, 64, -2), "Tower", "Tower.png", true, MapMarkerIconSize.Large, null, alert);
      assertEquals(id, resource.getMarker(4, 64, -2).getMarkerId());
      // A new position gets an id of its own.
      assertNotEquals(id, resource.addMarker(new Vector3i(0, 0, 0), "Other", "Other.png").getMarkerId());

      BsonDocument saved = BlockMapMarkersResource.CODEC.encode(resource, new ExtraInfo()).asDocument();
      BlockMapMarkersResource.BlockMapMarkerData loaded = BlockMapMarkersResource.CODEC.decode(saved, new ExtraInfo()).getMarker(4, 64, -2);
      assertEquals(List.of("Tower", id, MapMarkerIconSize.Large), List.of(loaded.getName(), loaded.getMarkerId(), loaded.getIconSize()));
      // The alert was made with an empty icon string, which comes back as null.
      assertNull(loaded.getAlert().getIcon());
      assertEquals(List.of(3.0F, 10.0F), List.of(loaded.getAlert().getDurationS(), loaded.getAlert().getTimeoutS()));
      // Colour channels are signed bytes, so full red is stored and compared as -1.
      assertEquals(List.of((byte)-1, (byte)0, (byte)16), List.of(loaded.getAlert().getTint().red, loaded.getAlert().getTint().green, loaded.getAlert().getTint().blue));

      long packed = 123456789L;
      // The numeric key unpacks to the marker's position; "bad" cannot, so only one marker
      // survives the migration.
      BsonDocument legacy = BsonDocument.parse("{\"Version\": 0, \"Markers\": {\"" + packed + "\": {\"Name\": \"Old\", \"Icon\": \"Old.png\"}, \"bad\": {\"Name\": \"x\"}}}");
      BlockMapMarkersResource migrated = BlockMapMarkersResource.CODEC.decode(legacy, new ExtraInfo());
      assertEquals(1, migrated.size());
      BlockMapMarkersResource.BlockMapMarkerData old = migrated.getMarker(BlockUtil.unpackX(packed), BlockUtil.unpackY(packed), BlockUtil.unpackZ(packed));
      // The old layout has no icon size or discoverable flag, so they load as Default and false.
      assertEquals(List.of("Old", MapMarkerIconSize.Default), List.of(old.getName(), old.getIconSize()));
      assertFalse(old.isDiscoverable());
   }
}
