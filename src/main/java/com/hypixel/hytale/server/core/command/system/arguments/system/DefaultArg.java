/*
 * Extends OptionalArg, so the manager still parses it as --name value, but a left-out argument
 * reads the default given at construction instead of null. sendUsage uses defaultDescriptionKey to
 * show that default in the usage lines.
 */
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import javax.annotation.Nonnull;

/**
 * An optional argument with a value for runs that leave it out, and a translated description of that value for the
 * usage text.
 */
public class DefaultArg<T> extends OptionalArg<T> {
   @Nonnull
   private final T defaultValue;
   @Nonnull
   private final String defaultDescriptionKey;

   public DefaultArg(
      @Nonnull String name, @Nonnull String descriptionKey, @Nonnull ArgumentType<T> type, @Nonnull T defaultValue, @Nonnull String defaultDescriptionKey
   ) {
      super(name, descriptionKey, type);
      this.defaultValue = defaultValue;
      this.defaultDescriptionKey = defaultDescriptionKey;
   }

   @Nonnull
   public String getDefaultDescriptionKey() {
      return this.defaultDescriptionKey;
   }

   @Nonnull
   @Override
   public T getValueWhenAbsent() {
      // The same default instance is returned to every run that leaves the argument out.
      return this.defaultValue;
   }
}
