/*
 * Layers values put by a caller over the shared library constants; a later put of the same name
 * overwrites the earlier value.
 */
package com.hypixel.hytale.server.npc.util.expression;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Named values for builder expressions. A name is looked up here first, then in the standard library, so a value
 * put here hides a library constant of the same name. Names are case-sensitive.
 */
public class StdScope {
   @Nonnull
   private final StdLib stdLib;
   private final Map<String, Object> values = new HashMap<>();

   public StdScope(@Nonnull StdLib stdLib) {
      this.stdLib = stdLib;
   }

   public void put(@Nonnull String name, @Nonnull Object value) {
      this.values.put(name, value);
   }

   /**
    * The value of the name, or null when neither this scope nor the library knows it.
    */
   @Nullable
   public Object get(@Nonnull String name) {
      Object value = this.values.get(name);
      // Example: after put("PI", 3), get("PI") gives 3, while get("E") falls through to Math.E.
      // Because put takes no null, a stored value is never null, so this check only detects that
      // the name is absent.
      return value != null ? value : this.stdLib.get(name);
   }
}
