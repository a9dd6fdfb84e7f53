/*
 * Builds an ordered string map in a chained style. Appending an existing key overwrites its value
 * but keeps its first position.
 */
package com.hypixel.hytale.server.core.ui.builder;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nonnull;

/**
 * The fields a UI event binding sends back with the event, in the order they were appended.
 */
public class EventData {
   @Nonnull
   private final Map<String, String> fields = new LinkedHashMap<>();

   @Nonnull
   public EventData append(@Nonnull String key, @Nonnull String value) {
      this.fields.put(key, value);
      return this;
   }

   @Nonnull
   public Map<String, String> getFields() {
      // Returns the live map, so changes made through it change this object.
      return this.fields;
   }
}
