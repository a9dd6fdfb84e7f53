/*
 * Base class for arguments given only as --name. CommandManager's parse matches every argument
 * that is not a RequiredArg by name. A left-out one reads null unless a subclass such as
 * DefaultArg overrides getValueWhenAbsent.
 */
package com.hypixel.hytale.server.core.command.system.arguments.system;

import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgumentType;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An argument given by name, {@code --name value}, or left out; its value is then null.
 */
public class OptionalArg<T> extends Argument<T> {
   public OptionalArg(@Nonnull String name, @Nonnull String descriptionKey, @Nonnull ArgumentType<T> type) {
      super(name, descriptionKey, type);
   }

   /**
    * provided tells a left-out option from one that was given, which get alone cannot do for a
    * DefaultArg, because the default may equal a typed value.
    */
   public boolean provided(@Nonnull CommandContext context) {
      return context.provided(this);
   }

   @Nullable
   @Override
   public T getValueWhenAbsent() {
      return null;
   }
}
