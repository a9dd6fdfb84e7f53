/*
 * Wraps the CommandManager for one plugin. Each command is registered with the manager, and the
 * Registration it returns is recorded in the Registry base alongside the plugin's other
 * registrations. The constructor gives the base a function that builds a new Registration from the
 * enabled check and the unregister action it is handed; this function ignores the registration
 * passed to it.
 */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.function.consumer.BooleanConsumer;
import com.hypixel.hytale.registry.Registration;
import com.hypixel.hytale.registry.Registry;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;

import java.util.List;
import java.util.function.BooleanSupplier;

import javax.annotation.Nonnull;

/**
 * A plugin's view of the command manager: the commands it registers are removed again when the plugin stops.
 */
public class CommandRegistry extends Registry<Registration> {
   @Nonnull
   private final CommandManager manager;

   public CommandRegistry(
      @Nonnull List<BooleanConsumer> registrations, @Nonnull BooleanSupplier precondition, String preconditionMessage, @Nonnull CommandManager manager
   ) {
      super(registrations, precondition, preconditionMessage, (registration, isEnabled, unregister) -> new Registration(isEnabled, unregister));
      this.manager = manager;
   }

   @Nonnull
   public Registration registerCommand(@Nonnull CommandBase command) {
      // The precondition is checked before the manager is touched, so a refused call registers
      // nothing.
      this.checkPrecondition();
      // A duplicate or missing name throws from the manager before register records anything.
      return this.register(this.manager.registerCommand(command));
   }
}
