/*
 * Keeps int keys and their values in a ConcurrentHashMap with boxed Integer keys, so many threads
 * can read and write without an outside lock. ConcurrentHashMap refuses null values, so put stores
 * a shared sentinel object in place of null. Every read path here (get, put, remove and the entry
 * iterator) passes its result through unwrap, which turns the sentinel back into null. The entry
 * set is a view whose iterator walks the backing map directly, so its removals change the map.
 */
package com.hypixel.fastutil.ints;

import it.unimi.dsi.fastutil.ints.AbstractInt2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.objects.AbstractObjectSet;
import it.unimi.dsi.fastutil.objects.ObjectIterator;
import it.unimi.dsi.fastutil.objects.ObjectSet;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A thread-safe int-keyed map over {@link ConcurrentHashMap}. One key, {@code noEntryKey}, is reserved as "no key"
 * and may not be stored; with {@code nonNullValues} null values are refused.
 */
public class Int2ObjectConcurrentHashMap<V> extends AbstractInt2ObjectMap<V> {
   /**
    * A value held here is never null, because put stores NULL_VALUE in place of a null value.
    */
   private final ConcurrentHashMap<Integer, V> map = new ConcurrentHashMap<>();
   private final boolean nonNullValues;
   private final int noEntryKey;
   /**
    * Stands for a stored null. One instance serves every map and every V; the read paths here
    * replace it with null before returning.
    */
   private static final Object NULL_VALUE = new Object();

   public Int2ObjectConcurrentHashMap(boolean nonNullValues, int noEntryKey) {
      this.nonNullValues = nonNullValues;
      this.noEntryKey = noEntryKey;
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
   public V get(int key) {
      return this.unwrap(this.map.get(key));
   }

   @Nullable
   @Override
   public V put(int key, V value) {
      // The reserved key is checked before the null check, so put(noEntryKey, null) reports the
      // key, not the value.
      if (key == this.noEntryKey) {
         throw new IllegalArgumentException("Key " + key + " is reserved");
      } else if (this.nonNullValues && value == null) {
         throw new NullPointerException("value");
      }

      // With nonNullValues off, put(5, null) stores the sentinel. After that, containsKey(5) is
      // true while get(5) returns null, and a previous value that was null also comes back as
      // null.
      return this.unwrap(this.map.put(key, value == null ? this.nullValue() : value));
   }

   @Nullable
   @Override
   public V remove(int key) {
      return this.unwrap(this.map.remove(key));
   }

   @Override
   public boolean containsKey(int key) {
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

   @Nonnull
   @Override
   public ObjectSet<Int2ObjectMap.Entry<V>> int2ObjectEntrySet() {
      return new AbstractObjectSet<>() {
         @Nonnull
         @Override
         public ObjectIterator<Int2ObjectMap.Entry<V>> iterator() {
            Iterator<Map.Entry<Integer, V>> it = Int2ObjectConcurrentHashMap.this.map.entrySet().iterator();
            return new ObjectIterator<>() {
               @Override
               public boolean hasNext() {
                  return it.hasNext();
               }

               @Override
               public Int2ObjectMap.Entry<V> next() {
                  Map.Entry<Integer, V> e = it.next();
                  // Each call builds a new BasicEntry from the key and the unwrapped value, so the
                  // sentinel does not reach iterating callers.
                  return new AbstractInt2ObjectMap.BasicEntry<>(e.getKey(), Int2ObjectConcurrentHashMap.this.unwrap(e.getValue()));
               }

               @Override
               public void remove() {
                  // Removes the last returned entry from the backing map itself, not from a copy.
                  it.remove();
               }
            };
         }

         @Override
         public int size() {
            return Int2ObjectConcurrentHashMap.this.map.size();
         }
      };
   }
}
