/*
 * Flood-fills with a block pattern inside a cube of a given radius around the player's block
 * position, after making sure that cube fits the builder tools' prefetch budget. execute validates
 * the pattern and clamps the radius. It then uses radiusThatLoads to find the largest radius whose
 * column and section counts both fit. If that radius is smaller than the request, it reports the
 * limit and the radius that fits and stops. Otherwise it queues a prefetch over the cube followed
 * by the fill itself through BuilderToolsPlugin.
 */
package com.hypixel.hytale.builtin.buildertools.commands;

import com.hypixel.hytale.builtin.buildertools.BuilderToolsPlugin;
import com.hypixel.hytale.builtin.buildertools.PrototypePlayerBuilderToolSettings;
import com.hypixel.hytale.builtin.buildertools.world.Prefetch;
import com.hypixel.hytale.builtin.buildertools.world.SectionKeys;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.prefab.selection.mask.BlockPattern;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

import org.joml.Vector3d;
import org.joml.Vector3i;

public class FloodFillCommand extends AbstractPlayerCommand {
   /**
    * Upper bound for the radius argument; larger requests are clamped to it, not rejected.
    */
   public static final int MAX_RADIUS = 500;
   @Nonnull
   private final RequiredArg<Integer> radiusArg = this.withRequiredArg(
      "radius", "server.commands.floodfill.args.radius.desc", ArgTypes.INTEGER
   );
   @Nonnull
   private final RequiredArg<BlockPattern> patternArg = this.withRequiredArg(
      "pattern", "server.commands.floodfill.args.replacement.desc", ArgTypes.BLOCK_PATTERN
   );

   public FloodFillCommand() {
      super("floodfill", "server.commands.floodfill.desc");
      this.setPermissionGroups(new String[]{"hytale:WorldEditor"});
   }

   @Override
   protected void execute(
      @Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world
   ) {
      Player playerComponent = store.getComponent(ref, Player.getComponentType());

      assert playerComponent != null;

      // When the selection check fails, the command does nothing further here.
      if (PrototypePlayerBuilderToolSettings.isOkayToDoCommandsOnSelection(ref, playerRef, store)) {
         BlockPattern pattern = this.patternArg.get(context);
         // A null or empty pattern gets the invalid-block-type message with empty name and key
         // parameters.
         if (pattern != null && !pattern.isEmpty()) {
            // Clamped into 1..500: for example 800 becomes 500, and 0 or -3 becomes 1.
            int radius = Math.clamp(this.radiusArg.get(context), 1, MAX_RADIUS);
            TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());

            assert transform != null;

            Vector3d position = transform.getPosition();
            // Flooring rather than casting, so a coordinate of -0.5 maps to cell -1, not 0.
            int startX = MathUtil.floor(position.x());
            int startY = MathUtil.floor(position.y());
            int startZ = MathUtil.floor(position.z());
            Prefetch.Budget budget = BuilderToolsPlugin.prefetchBudget();
            // fits never exceeds radius and equals it only when the whole requested cube passes
            // loads.
            int fits = radiusThatLoads(startX, startY, startZ, radius, budget);
            if (fits < radius) {
               // Chooses the message: if the full radius already breaks the column limit, that
               // limit is reported, otherwise the section limit is what failed.
               boolean columnsBound = !budget.fitsColumns(SectionKeys.columnCount(startX - radius, startZ - radius, startX + radius, startZ + radius));
               context.sendMessage(
                  Message.translation(columnsBound ? "server.builderTools.edit.overLoadLimit.radius" : "server.builderTools.edit.overLoadLimit.radiusSections")
                     .param("limit", columnsBound ? budget.maxColumns() : budget.maxSections())
                     .param("fits", fits)
               );
               return;
            }

            // This cube is exactly the one checked against the budget above, and it is what the
            // queued prefetch step covers.
            Vector3i min = new Vector3i(startX - radius, startY - radius, startZ - radius);
            Vector3i max = new Vector3i(startX + radius, startY + radius, startZ + radius);
            BuilderToolsPlugin.addToQueue(
               playerComponent,
               playerRef,
               0L,
               (s, w, l) -> Prefetch.forArea(w, min, max, l, s.prefetchBudget()),
               (r, s, componentAccessor) -> s.floodFill(pattern, radius, startX, startY, startZ, componentAccessor)
            );
            context.sendMessage(Message.translation("server.commands.floodfill.success").param("key", pattern.toString()));
         } else {
            context.sendMessage(Message.translation("server.builderTools.invalidBlockType").param("name", "").param("key", ""));
         }
      }
   }

   // Binary search for the largest radius whose area fits within the prefetch budget
   private static int radiusThatLoads(int startX, int startY, int startZ, int radius, @Nonnull Prefetch.Budget budget) {
      int low = 0;
      int high = radius;

      while (low < high) {
         // Reads as (low + high + 1) >>> 1, since + binds tighter than >>>; rounding up keeps low
         // = mid from repeating forever. With radius 10 and loads true up to 6: mid 5 passes, 8
         // fails (high 7), 6 passes, 7 fails (high 6), returning 6.
         int mid = low + high + 1 >>> 1;
         if (loads(startX, startY, startZ, mid, budget)) {
            low = mid;
         } else {
            high = mid - 1;
         }
      }

      // Gives 0 when radius 1 already fails, since radius 0 is never tested. The search assumes
      // loads holds for every radius below any radius where it holds.
      return low;
   }

   /**
    * Both the column count over the square footprint and the section count over the full cube must
    * fit the budget.
    */
   private static boolean loads(int startX, int startY, int startZ, int radius, @Nonnull Prefetch.Budget budget) {
      return budget.fitsColumns(SectionKeys.columnCount(startX - radius, startZ - radius, startX + radius, startZ + radius))
         && budget.fitsSections(
            SectionKeys.sectionCount(startX - radius, startY - radius, startZ - radius, startX + radius, startY + radius, startZ + radius)
         );
   }
}
