/*
 * Stores values in a HashMap keyed by a small record of the three ints. The record's generated
 * equals and hashCode let a freshly built key find the stored one, so every call allocates one
 * key.
 */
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
   private final Map<Int3ObjectOpenHashMap.Key, V> map;

   public Int3ObjectOpenHashMap() {
      this.map = new HashMap<>();
   }

   /**
    * A shallow copy: the values are shared.
    */
   public Int3ObjectOpenHashMap(@Nonnull Int3ObjectOpenHashMap<V> other) {
      this.map = new HashMap<>(other.map);
   }

   @Nullable
   public V get(int x, int y, int z) {
      return this.map.get(new Int3ObjectOpenHashMap.Key(x, y, z));
   }

   @Nullable
   public V put(int x, int y, int z, @Nullable V value) {
      // A null value is stored as a real mapping: size counts it, yet get returns null just as for
      // an absent key. A null result from put or remove therefore does not tell the two apart.
      return this.map.put(new Int3ObjectOpenHashMap.Key(x, y, z), value);
   }

   @Nullable
   public V remove(int x, int y, int z) {
      return this.map.remove(new Int3ObjectOpenHashMap.Key(x, y, z));
   }

   public int size() {
      return this.map.size();
   }

   public void clear() {
      this.map.clear();
   }

   public void forEach(@Nonnull TriIntObjectConsumer<? super V> consumer) {
      // Iterates the HashMap directly, so the order is unspecified, and changing the map from the
      // consumer can throw ConcurrentModificationException.
      for (Map.Entry<Int3ObjectOpenHashMap.Key, V> entry : this.map.entrySet()) {
         Int3ObjectOpenHashMap.Key key = entry.getKey();
         consumer.accept(key.x, key.y, key.z, entry.getValue());
      }
   }

   private record Key(int x, int y, int z) {
   }
}
