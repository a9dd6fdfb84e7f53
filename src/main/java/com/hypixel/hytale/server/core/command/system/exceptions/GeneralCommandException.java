/*
 * Carries a translated message out of a command body as an unchecked exception.
 */
package com.hypixel.hytale.server.core.command.system.exceptions;

import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nonnull;

/**
 * Ends a command run early; the command manager sends the message to the sender instead of reporting a failure.
 */
public class GeneralCommandException extends RuntimeException {
   @Nonnull
   private final Message commandMessage;

   public GeneralCommandException(@Nonnull Message commandMessage) {
      // No message, no cause, no suppression and no stack trace, so building one costs little.
      super(null, null, false, false);
      this.commandMessage = commandMessage;
   }

   @Nonnull
   public Message getCommandMessage() {
      return this.commandMessage;
   }
}
