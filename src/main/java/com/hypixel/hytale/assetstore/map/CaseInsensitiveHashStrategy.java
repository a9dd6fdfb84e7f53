/*
 * Hashes and compares keys for fastutil hash collections, treating String keys case-insensitively
 * and all other keys by their own hashCode and equals. The hash lower-cases each character and
 * runs the usual 31-multiplier loop, and equals uses equalsIgnoreCase, so "Stone" and "stone" land
 * in the same bucket and match. A null key hashes to 0. The shared instance never caches, while
 * instances from caching() memoise string hashes in a concurrent map that hashCode checks before
 * computing.
 */
package com.hypixel.hytale.assetstore.map;

import it.unimi.dsi.fastutil.Hash;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

public class CaseInsensitiveHashStrategy<K> implements Hash.Strategy<K> {
   /**
    * Built with no cache, so every hashCode call on a String recomputes the hash.
    */
   private static final CaseInsensitiveHashStrategy INSTANCE = new CaseInsensitiveHashStrategy();
   @Nullable
   private final Map<String, Integer> cachedStringHashes;

   private CaseInsensitiveHashStrategy() {
      this.cachedStringHashes = null;
   }

   private CaseInsensitiveHashStrategy(boolean isCaching) {
      // A ConcurrentHashMap lets several threads cache, uncache and look up hashes at once.
      this.cachedStringHashes = isCaching ? new ConcurrentHashMap<>() : null;
   }

   public static <K> CaseInsensitiveHashStrategy<K> getInstance() {
      return INSTANCE;
   }

   static <K> CaseInsensitiveHashStrategy<K> caching() {
      return new CaseInsensitiveHashStrategy<>(true);
   }

   void cacheHash(K key) {
      if (this.cachedStringHashes != null && key instanceof String s) {
         // computeIfAbsent keeps the first stored value on duplicate calls; keys are
         // case-sensitive, so "Stone" and "stone" become two entries holding the same hash.
         this.cachedStringHashes.computeIfAbsent(s, CaseInsensitiveHashStrategy::caseInsensitiveHash);
      }
   }

   void uncacheHash(K key) {
      if (this.cachedStringHashes != null && key instanceof String s) {
         this.cachedStringHashes.remove(s);
      }
   }

   boolean isHashCached(K key) {
      // Returns false for a non-caching instance or a non-String key.
      return this.cachedStringHashes != null && key instanceof String s ? this.cachedStringHashes.containsKey(s) : false;
   }

   void clearCache() {
      if (this.cachedStringHashes != null) {
         this.cachedStringHashes.clear();
      }
   }

   public int hashCode(K k) {
      if (k == null) {
         return 0;
      } else if (k instanceof String s) {
         // Cached hashes are keyed by the exact string instance value
         if (this.cachedStringHashes != null) {
            Integer cached = this.cachedStringHashes.get(s);
            if (cached != null) {
               return cached.intValue();
            }
         }

         return caseInsensitiveHash(s);
      } else {
         return k.hashCode();
      }
   }

   private static int caseInsensitiveHash(String string) {
      int hash = 0;

      for (int i = 0; i < string.length(); i++) {
         // Example: "Ab" gives 97, then 31*97+98 = 3105, and "AB" gives the same; for an
         // all-lowercase string this equals String.hashCode, and overflow wraps the same way.
         hash = 31 * hash + Character.toLowerCase(string.charAt(i));
      }

      return hash;
   }

   public boolean equals(K a, K b) {
      // Covers the same reference and both keys being null.
      if (a == b) {
         return true;
      } else if (a != null && b != null) {
         // A String compared with a non-String falls through to a.equals(b).
         return a instanceof String as && b instanceof String bs ? as.equalsIgnoreCase(bs) : a.equals(b);
      } else {
         return false;
      }
   }
}
