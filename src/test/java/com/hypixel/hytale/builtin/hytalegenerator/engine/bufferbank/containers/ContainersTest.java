/*
 * Checks how the pixel and entity containers fill on write and how their copies stay apart.
 */
package com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.containers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.hypixel.hytale.builtin.hytalegenerator.EntityPlacementData;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3d;
import org.junit.jupiter.api.Test;

class ContainersTest {
   @Test
   void pixelContainerFillsOnFirstWriteAndCopiesAreIndependent() {
      SimplePixelContainer<String> container = new SimplePixelContainer<>(String.class);
      assertNull(container.getPixelContent(3, 3));
      container.setPixelContent(1, 1, "a");
      // The first write fills every pixel, so (7, 7) reads "a"; later writes change only their own
      // pixel.
      assertEquals("a", container.getPixelContent(7, 7));
      container.setPixelContent(2, 5, "b");
      assertEquals("a", container.getPixelContent(7, 7));
      assertEquals("b", container.getPixelContent(2, 5));
      SimplePixelContainer<String> copy = new SimplePixelContainer<>(String.class);
      copy.copyFrom(container);
      // Writing to the copy leaves the source unchanged, and the copy keeps the source's "b".
      copy.setPixelContent(7, 7, "c");
      assertEquals("a", container.getPixelContent(7, 7));
      assertEquals("b", copy.getPixelContent(2, 5));
   }

   @Test
   void entityContainerCopiesTheSharedListOnWrite() {
      EntityContainer source = new EntityContainer();
      source.addEntity(new EntityPlacementData(new Vector3d(), "a"));
      EntityContainer copy = new EntityContainer();
      // The copy shares the source's list until its first add, so the source still holds only "a".
      copy.copyFrom(source);
      copy.addEntity(new EntityPlacementData(new Vector3d(), "b"));
      List<String> seen = new ArrayList<>();
      source.forEach(entity -> seen.add(entity.entityId()));
      copy.forEach(entity -> seen.add(entity.entityId()));
      // The source is walked first, so the order is its "a", then the copy's "a" and "b".
      assertEquals(List.of("a", "a", "b"), seen);
   }
}
