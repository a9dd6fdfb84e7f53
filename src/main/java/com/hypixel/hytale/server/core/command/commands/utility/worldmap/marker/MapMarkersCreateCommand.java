/*
 * Player command that adds a map marker at the block the player is looking at, up to 16 blocks
 * away. It uses the optional name, or a default translation key, and a fixed icon. It then reports
 * the id the resource assigned and the block's coordinates. If no block is targeted in range, it
 * adds nothing and sends a message giving the distance.
 */
package com.hypixel.hytale.server.core.command.commands.utility.worldmap.marker;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.meta.state.BlockMapMarkersResource;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.util.TargetUtil;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

public class MapMarkersCreateCommand extends AbstractPlayerCommand {
   /**
    * Reach, in blocks, for the targeted block. execute writes the same figure as the literals 16.0
    * and 16, so all three must change together.
    */
   private static final int MAX_TARGET_DISTANCE = 16;
   @Nonnull
   private static final String DEFAULT_NAME = "server.worldmap.markers.debug.name";
   @Nonnull
   private static final String ICON = "User1.png";
   @Nonnull
   private final OptionalArg<String> nameArg = this.withOptionalArg("name", "server.commands.worldmap.markers.create.name.desc", ArgTypes.GREEDY_STRING);

   public MapMarkersCreateCommand() {
      super("create", "server.commands.worldmap.markers.create.desc");
   }

   @Override
   protected void execute(
      @Nonnull CommandContext context,
      @Nonnull Store<EntityStore> store,
      @Nonnull Ref<EntityStore> ref,
      @Nonnull PlayerRef playerRef,
      @Nonnull World world
   ) {
      // Yields null when no block lies within 16 blocks along the player's view, which leads to
      // the noTarget reply.
      Vector3i position = TargetUtil.getTargetBlock(ref, 16.0, store);
      if (position == null) {
         context.sendMessage(Message.translation("server.commands.worldmap.markers.create.noTarget").param("distance", 16));
      } else {
         String name = this.nameArg.provided(context) ? this.nameArg.get(context) : "server.worldmap.markers.debug.name";
         BlockMapMarkersResource resource = BlockMapMarkersResource.get(world);
         // The resource creates the marker and returns its data, so the id in the reply comes from
         // the resource rather than from the name.
         BlockMapMarkersResource.BlockMapMarkerData markerData = resource.addMarker(position, name, "User1.png", true);
         context.sendMessage(
            Message.translation("server.commands.worldmap.markers.create.success")
               .param("marker", markerData.getMarkerId())
               .param("x", position.x)
               .param("y", position.y)
               .param("z", position.z)
         );
      }
   }
}
