/*
 * Gives grouping commands a fixed body that rejects a bare run; subclasses register their children
 * through addSubCommand.
 */
package com.hypixel.hytale.server.core.command.system.basecommands;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.exceptions.GeneralCommandException;

import java.util.stream.Collectors;

import javax.annotation.Nonnull;

/**
 * A command that only groups subcommands: run on its own, it answers with the names of its subcommands.
 */
public abstract class AbstractCommandCollection extends CommandBase {
   protected AbstractCommandCollection(@Nonnull String name, @Nonnull String descriptionKey) {
      super(name, descriptionKey);
   }

   @Override
   protected final void executeSync(@Nonnull CommandContext context) {
      // Final, so no subclass can add a body. The names come out in registration order, for
      // example "give, take", and the exception carries them to the sender.
      throw new GeneralCommandException(
         Message.translation("server.commands.errors.subcommandRequired")
            .param("command", String.valueOf(this.getName()))
            .param("subcommands", this.getSubCommands().stream().map(CommandBase::getName).collect(Collectors.joining(", ")))
      );
   }
}
