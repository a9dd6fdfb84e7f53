/*
 * Builds the command tree debug, then shape under it, then DebugShapeTextCommand under that. The
 * two upper levels only group their subcommands.
 */
package com.hypixel.hytale.server.core.modules.debug.commands;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;

/**
 * {@code debug shape text}: debug shapes shown to the players of the sender's world.
 */
public class DebugCommand extends AbstractCommandCollection {
   public DebugCommand() {
      super("debug", "server.commands.debug.desc");
      this.addSubCommand(new ShapeCommand());
   }

   /**
    * Private because only the debug collection creates it.
    */
   private static final class ShapeCommand extends AbstractCommandCollection {
      ShapeCommand() {
         super("shape", "server.commands.debug.shape.desc");
         this.addSubCommand(new DebugShapeTextCommand());
      }
   }
}
