package com.hypixel.hytale.procedurallib.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import org.junit.jupiter.api.Test;

class SeedStringTest {
   @Test
   void seedsFollowTheirPath() {
      SeedResource resource = new SeedResource() {
      };
      SeedString<SeedResource> seed = new SeedString<>("Root", resource).append(".Zone").append(".Cave");
      assertEquals("Root.Zone.Cave", seed.toString());
      assertEquals(new SeedString<>("Root", resource).append(".Zone.Cave").hashCode(), seed.hashCode());
      assertEquals("Root.X-Noise#2.Zone.Cave", seed.alternateOriginal(".X-Noise#2").toString());
      assertEquals(seed.hashCode(), seed.materializeHash(null));
      assertNotEquals(seed.materializeHash("A"), seed.materializeHash("B"));
      assertEquals(resource, seed.alternateOriginal("!").get());
   }
}
