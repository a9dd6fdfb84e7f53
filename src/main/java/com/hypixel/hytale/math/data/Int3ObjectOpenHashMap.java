package com.hypixel.hytale.math.data;

import com.hypixel.hytale.function.consumer.TriIntObjectConsumer;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A map from three int coordinates to objects.
 */
public class Int3ObjectOpenHashMap<V> {
   @Nonnull
   private final Map<Int3ObjectOpenHashMap.Key, V> map = new HashMap<>();

   @Nullable
   public V put(int x, int y, int z, @Nullable V value) {
      return this.map.put(new Int3ObjectOpenHashMap.Key(x, y, z), value);
   }

   public void forEach(@Nonnull TriIntObjectConsumer<? super V> consumer) {
      for (Map.Entry<Int3ObjectOpenHashMap.Key, V> entry : this.map.entrySet()) {
         Int3ObjectOpenHashMap.Key key = entry.getKey();
         consumer.accept(key.x, key.y, key.z, entry.getValue());
      }
   }

   private record Key(int x, int y, int z) {
   }
}
