/*
 * Decodes a stored BSON array through an ArrayCodec of Memory.CODEC and adds the results to a
 * MemorySet. It then checks the unknown count, the order of toArray, the encoded output and
 * moveTo.
 */
package com.hypixel.hytale.builtin.adventure.memories.memories;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;

import org.bson.BsonArray;
import org.bson.BsonDocument;
import org.junit.jupiter.api.Test;

/**
 * Memories of kinds no plugin registered are kept as they were stored, once each, and written back unchanged.
 */
class MemorySetTest {
   @Test
   void unknownMemoriesSurviveARoundTrip() {
      ArrayCodec<Memory> codec = new ArrayCodec<>(Memory.CODEC, Memory[]::new);
      // Two identical Fish entries and one document with no Id; the assertions show the set keeps
      // one Fish and one Unknown.
      BsonArray stored = BsonArray.parse("[{\"Id\": \"Fish\", \"Species\": \"Trout\"}, {\"Id\": \"Fish\", \"Species\": \"Trout\"}, {\"Note\": 1}]");
      MemorySet set = new MemorySet();
      set.addAll(codec.decode(stored, new ExtraInfo()));
      assertEquals(2, set.getUnknownCount());
      Memory[] memories = set.toArray();
      assertInstanceOf(UnknownMemory.class, memories[0]);
      assertEquals("Fish", memories[0].getId());
      assertEquals("Unknown", memories[1].getId());
      assertEquals(BsonArray.parse("[{\"Id\": \"Fish\", \"Species\": \"Trout\"}, {\"Note\": 1}]"), codec.encode(memories, new ExtraInfo()));

      // target starts as a copy of set, so moveTo finds both unknowns already present. It returns
      // false, empties set, and leaves target at 2 rather than 4.
      MemorySet target = new MemorySet(set);
      assertTrue(!set.moveTo(target) && set.getUnknownCount() == 0);
      assertEquals(2, target.getUnknownCount());
      assertEquals(new UnknownMemory(BsonDocument.parse("{\"Note\": 1}")), target.toArray()[1]);
   }
}
