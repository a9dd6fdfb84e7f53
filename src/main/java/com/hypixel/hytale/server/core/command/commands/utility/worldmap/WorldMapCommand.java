/*
 * Builds the top-level worldmap command collection and adds the markers collection as its only
 * subcommand.
 */
package com.hypixel.hytale.server.core.command.commands.utility.worldmap;

import com.hypixel.hytale.server.core.command.commands.utility.worldmap.marker.MapMarkersCommand;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;

/**
 * {@code worldmap}: the world map commands.
 */
public class WorldMapCommand extends AbstractCommandCollection {
   public WorldMapCommand() {
      // The second argument is a translation key, which the usage text resolves into the
      // description.
      super("worldmap", "server.commands.worldmap.desc");
      this.addSubCommand(new MapMarkersCommand());
   }
}
