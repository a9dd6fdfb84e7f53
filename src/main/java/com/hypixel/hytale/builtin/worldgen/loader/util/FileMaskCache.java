/*
 * Caches values by file name in a HashMap, returning null for names not yet stored; putting a name
 * again replaces its value.
 */
package com.hypixel.hytale.builtin.worldgen.loader.util;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;

public class FileMaskCache<T> {
   @Nonnull
   private final Map<String, T> fileCache = new HashMap<>();

   public T getIfPresentFileMask(String filename) {
      return this.fileCache.get(filename);
   }

   public void putFileMask(String filename, T value) {
      this.fileCache.put(filename, value);
   }
}
