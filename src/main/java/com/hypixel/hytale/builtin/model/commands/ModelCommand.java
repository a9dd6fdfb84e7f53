/*
 * Registers the model command collection under the name model, with ModelCommand's description key
 * and ModelSeasonDateCommand as its only subcommand.
 */
package com.hypixel.hytale.builtin.model.commands;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;

/**
 * {@code model}: commands on entity models.
 */
public class ModelCommand extends AbstractCommandCollection {
   public ModelCommand() {
      super("model", "server.commands.model.desc");
      this.addSubCommand(new ModelSeasonDateCommand());
   }
}
