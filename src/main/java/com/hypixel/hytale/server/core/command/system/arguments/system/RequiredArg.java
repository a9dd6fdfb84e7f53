/*
 * Declares a positional argument with no fallback value: a run of the command always carries a
 * parsed value for it, and asking for its value when none was parsed throws.
 */
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import javax.annotation.Nonnull;

/**
 * A positional argument that every run must give, in the order the command declares it.
 */
public class RequiredArg<T> extends Argument<T> {
   public RequiredArg(@Nonnull String name, @Nonnull String descriptionKey, @Nonnull ArgumentType<T> type) {
      // Name, description key and type are handed unchanged to Argument.
      super(name, descriptionKey, type);
   }

   // The parser refuses a line without it, so a missing value means the argument belongs to another command.
   @Override
   public T getValueWhenAbsent() {
      throw new IllegalStateException("Required argument '" + this.getName() + "' was not parsed for this command");
   }
}
