/*
 * Holds two named constants in an immutable map behind one eagerly created instance; the private
 * constructor keeps code outside the class from making another.
 */
package com.hypixel.hytale.server.npc.util.expression;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The standard library of builder expressions: the constants every scope can name. Shared and read-only.
 */
public final class StdLib {
   private static final StdLib INSTANCE = new StdLib();
   private final Map<String, Object> constants = Map.of("PI", Math.PI, "E", Math.E);

   private StdLib() {
   }

   @Nonnull
   public static StdLib getInstance() {
      return INSTANCE;
   }

   @Nullable
   public Object get(@Nonnull String name) {
      // Returns the boxed Double for PI or E, and null for any other name.
      return this.constants.get(name);
   }
}
