/*
 * Command argument type that accepts prefab keys: parse keeps the text only when all of it matches
 * the key pattern, and the name carries the usage text as a parameter.
 */
package com.hypixel.hytale.builtin.buildertools.commands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A prefab key: path segments of letters, digits, '_' and '-', separated by '/' or '.' ("Trees/Oak_Large").
 */
public class PrefabArgumentType extends ArgumentType<String> {
   /**
    * matches() needs the whole text to fit, so empty text, a leading or trailing separator, or two
    * separators in a row ("a//b") are rejected.
    */
   private static final Pattern KEY = Pattern.compile("[A-Za-z0-9_-]+([/.][A-Za-z0-9_-]+)*");
   @Nonnull
   private final String usageKey;

   public PrefabArgumentType(@Nonnull String nameKey, @Nonnull String usageKey) {
      super(nameKey);
      this.usageKey = usageKey;
   }

   /** The name, with the usage text as its {@code {usage}} parameter. */
   @Nonnull
   @Override
   public Message getName() {
      return super.getName().param("usage", Message.translation(this.usageKey));
   }

   @Nullable
   @Override
   public String parse(@Nonnull String text) {
      // Null for any text that does not match. Accepted text comes back as given, so "Trees.Oak"
      // and "Trees/Oak" are not made the same.
      return KEY.matcher(text).matches() ? text : null;
   }
}
