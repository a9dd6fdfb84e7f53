/*
 * Groups marker subcommands under worldmap markers; create is the only one added.
 */
package com.hypixel.hytale.server.core.command.commands.utility.worldmap.marker;

import com.hypixel.hytale.server.core.command.system.basecommands.AbstractCommandCollection;

/**
 * {@code worldmap markers}: the block map markers of the sender's world.
 */
public class MapMarkersCommand extends AbstractCommandCollection {
   public MapMarkersCommand() {
      // The name is the word that must follow worldmap on a typed line to reach this collection.
      super("markers", "server.commands.worldmap.markers.desc");
      this.addSubCommand(new MapMarkersCreateCommand());
   }
}
