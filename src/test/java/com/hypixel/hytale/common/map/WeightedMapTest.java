package com.hypixel.hytale.common.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.hypixel.hytale.common.util.ArrayUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.Test;

class WeightedMapTest {
   @Test
   void picksInProportionToWeight() {
      WeightedMap.Builder<String> builder = WeightedMap.builder(ArrayUtil.EMPTY_STRING_ARRAY);
      builder.put("a", 1.0).put("never", 0.0).put("b", 3.0);
      assertEquals(3, builder.size());
      IWeightedMap<String> map = builder.build();
      Map<String, Integer> counts = new HashMap<>();
      Random random = new Random(42L);
      for (int i = 0; i < 40000; i++) {
         counts.merge(map.get(random), 1, Integer::sum);
      }

      assertNull(counts.get("never"));
      assertEquals(0.25, counts.get("a") / 40000.0, 0.01);
      assertEquals(0.75, counts.get("b") / 40000.0, 0.01);
   }

   @Test
   void emptyMapPicksNothing() {
      assertNull(WeightedMap.builder(ArrayUtil.EMPTY_INTEGER_ARRAY).build().get(new Random(1L)));
   }
}
