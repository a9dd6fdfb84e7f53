/*
 * Keeps long keys and their values in a ConcurrentHashMap with boxed Long keys, safe for
 * concurrent use without an outside lock. A null value is stored as a shared sentinel, because
 * ConcurrentHashMap refuses nulls, and every read turns it back into null through unwrap. The
 * writing paths, put and computeIfAbsent, send the key through check, which refuses the reserved
 * key. The two-argument remove maps a null value to the sentinel so that it matches what put
 * stored. The entry set is a view whose iterator walks the backing map and removes from it.
 */
package com.hypixel.fastutil.longs;

import it.unimi.dsi.fastutil.longs.AbstractLong2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.objects.AbstractObjectSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.LongFunction;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A thread-safe long-keyed map over {@link ConcurrentHashMap}. One key, {@code noEntryKey}, is reserved as "no key"
 * and may not be stored; with {@code nonNullValues} null values are refused.
 */
public class Long2ObjectConcurrentHashMap<V> extends AbstractLong2ObjectMap<V> {
   /**
    * A value held here is never null; a null value given to put is held as NULL_VALUE.
    */
   private final ConcurrentHashMap<Long, V> map = new ConcurrentHashMap<>();
   private final boolean nonNullValues;
   private final long noEntryKey;
   private static final Object NULL_VALUE = new Object();

   public Long2ObjectConcurrentHashMap(boolean nonNullValues, long noEntryKey) {
      this.nonNullValues = nonNullValues;
      this.noEntryKey = noEntryKey;
   }

   /**
    * Throws for the reserved key and otherwise returns it unchanged, so it can wrap the key inline
    * in put and computeIfAbsent. get, remove and containsKey skip this check; since the reserved
    * key is never stored, they simply find nothing for it.
    */
   private long check(long key) {
      if (key == this.noEntryKey) {
         throw new IllegalArgumentException("Key " + key + " is reserved");
      }

      return key;
   }

   @SuppressWarnings("unchecked")
   private V nullValue() {
      return (V) NULL_VALUE;
   }

   @Nullable
   private V unwrap(@Nullable V value) {
      return value == NULL_VALUE ? null : value;
   }

   @Nullable
   @Override
   public V get(long key) {
      return this.unwrap(this.map.get(key));
   }

   @Nullable
   @Override
   public V put(long key, V value) {
      // The null check runs before the key check, the reverse of the int map. So put(noEntryKey,
      // null) with nonNullValues set reports the value.
      if (this.nonNullValues && value == null) {
         throw new NullPointerException("value");
      }

      return this.unwrap(this.map.put(this.check(key), value == null ? this.nullValue() : value));
   }

   @Nullable
   @Override
   public V remove(long key) {
      return this.unwrap(this.map.remove(key));
   }

   @Override
   public boolean remove(long key, Object value) {
      // A null value is matched as the sentinel, so remove(k, null) removes k only when its stored
      // value is null.
      return this.map.remove(key, value == null ? NULL_VALUE : value);
   }

   @Override
   public V computeIfAbsent(long key, @Nonnull LongFunction<? extends V> mappingFunction) {
      // The mapping function runs only when the key is absent. If it returns null,
      // ConcurrentHashMap records no mapping and null comes back, so the key stays absent.
      return this.unwrap(this.map.computeIfAbsent(this.check(key), mappingFunction::apply));
   }

   @Override
   public boolean containsKey(long key) {
      return this.map.containsKey(key);
   }

   @Override
   public int size() {
      return this.map.size();
   }

   @Override
   public void clear() {
      this.map.clear();
   }

   /**
    * A live view: it follows later changes of the map.
    */
   @Nonnull
   @Override
   public ObjectSet<Long2ObjectMap.Entry<V>> long2ObjectEntrySet() {
      return new AbstractObjectSet<>() {
         @Nonnull
         @Override
         public ObjectIterator<Long2ObjectMap.Entry<V>> iterator() {
            Iterator<Map.Entry<Long, V>> it = Long2ObjectConcurrentHashMap.this.map.entrySet().iterator();
            return new ObjectIterator<>() {
               @Override
               public boolean hasNext() {
                  return it.hasNext();
               }

               @Override
               public Long2ObjectMap.Entry<V> next() {
                  Map.Entry<Long, V> e = it.next();
                  // Each call builds a new BasicEntry from the key and the unwrapped value, so the
                  // sentinel does not reach iterating callers.
                  return new AbstractLong2ObjectMap.BasicEntry<>(e.getKey(), Long2ObjectConcurrentHashMap.this.unwrap(e.getValue()));
               }

               @Override
               public void remove() {
                  // Removes the last returned entry from the backing map itself.
                  it.remove();
               }
            };
         }

         @Override
         public int size() {
            return Long2ObjectConcurrentHashMap.this.map.size();
         }
      };
   }
}
