/*
 * Has no argument type, so parse stores TRUE when it sees --name and consumes no value word.
 */
package com.hypixel.hytale.server.core.command.system.arguments.system;

import javax.annotation.Nonnull;

/**
 * A switch written {@code --name}: true in a run whose line has it, false otherwise.
 */
public class FlagArg extends Argument<Boolean> {
   public FlagArg(@Nonnull String name, @Nonnull String descriptionKey) {
      super(name, descriptionKey, null);
   }

   @Nonnull
   @Override
   public Boolean getValueWhenAbsent() {
      // A left-out flag reads FALSE rather than null, so callers can unbox it directly.
      return Boolean.FALSE;
   }
}
