/*
 * Resolves the target world on the calling thread and reads the coordinates there. It then hands
 * one task to that world, which applies at most one change through BlockAnimationModule and always
 * replies with the block's current override and whether it can animate. The clear flag wins over
 * speed, and phase is used only when speed is also given.
 */
package com.hypixel.hytale.server.core.modules.blockanimation.commands;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.FlagArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.OptionalArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.modules.blockanimation.BlockAnimationModule;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Collection;
import java.util.OptionalDouble;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@code blockanimationspeed <x> <y> <z>}: shows a block's animation speed override; with {@code --speed} (and
 * {@code --phase}) sets it, with {@code --clear} removes it. The world is {@code --world}, else the player's, else the
 * only loaded one. The change runs on the world thread.
 */
public class BlockAnimationSpeedCommand extends CommandBase {
   @Nonnull
   private final BlockAnimationModule module;
   @Nonnull
   private final RequiredArg<Integer> x = this.withRequiredArg("x", "server.commands.blockanimationspeed.x.desc", ArgTypes.INTEGER);
   @Nonnull
   private final RequiredArg<Integer> y = this.withRequiredArg("y", "server.commands.blockanimationspeed.y.desc", ArgTypes.INTEGER);
   @Nonnull
   private final RequiredArg<Integer> z = this.withRequiredArg("z", "server.commands.blockanimationspeed.z.desc", ArgTypes.INTEGER);
   @Nonnull
   private final OptionalArg<Float> speed = this.withOptionalArg("speed", "server.commands.blockanimationspeed.speed.desc", ArgTypes.FLOAT);
   @Nonnull
   private final OptionalArg<Float> phase = this.withOptionalArg("phase", "server.commands.blockanimationspeed.phase.desc", ArgTypes.FLOAT);
   @Nonnull
   private final FlagArg clear = this.withFlagArg("clear", "server.commands.blockanimationspeed.clear.desc");
   @Nonnull
   private final OptionalArg<String> world = this.withOptionalArg("world", "server.commands.blockanimationspeed.world.desc", ArgTypes.STRING);

   public BlockAnimationSpeedCommand(@Nonnull BlockAnimationModule module) {
      super("blockanimationspeed", "server.commands.blockanimationspeed.desc");
      this.module = module;
   }

   @Override
   protected void executeSync(@Nonnull CommandContext context) {
      World target = this.findWorld(context);
      // A null from any branch of findWorld ends the command here with only the noWorld reply.
      if (target == null) {
         context.sendMessage(Message.translation("server.commands.blockanimationspeed.noWorld"));
         return;
      }

      // The coordinates are read before the task is queued, so the lambda captures plain ints.
      int bx = context.get(this.x);
      int by = context.get(this.y);
      int bz = context.get(this.z);
      // Every chunk-store read and write happens inside this task, on the world's thread, and the
      // reply is sent from there as well.
      target.execute(() -> {
         ChunkStore chunkStore = target.getChunkStore();
         boolean done;
         // When both clear and speed are given, only the clear runs.
         if (context.get(this.clear)) {
            done = this.module.clearBlockAnimationSpeed(chunkStore, bx, by, bz);
         } else if (context.provided(this.speed)) {
            // A phase given without a speed is ignored, since this branch is only reached when
            // speed is provided.
            done = context.provided(this.phase)
               ? this.module.setBlockAnimationSpeed(chunkStore, bx, by, bz, context.get(this.speed), context.get(this.phase))
               : this.module.setBlockAnimationSpeed(chunkStore, bx, by, bz, context.get(this.speed));
         } else {
            // Asking for no change counts as success, so the command just reports the current
            // state.
            done = true;
         }

         // Read after the change, so the reply shows the value now stored, or a dash when there is
         // no override.
         OptionalDouble current = this.module.getBlockAnimationSpeedOverride(chunkStore, bx, by, bz);
         // A false result from the module picks the failed message, but the same parameters are
         // filled in either way.
         context.sendMessage(
            Message.translation(done ? "server.commands.blockanimationspeed.state" : "server.commands.blockanimationspeed.failed")
               .param("x", bx)
               .param("y", by)
               .param("z", bz)
               .param("speed", current.isPresent() ? Double.toString(current.getAsDouble()) : "-")
               .param("animates", Boolean.toString(this.module.canBlockAnimate(chunkStore, bx, by, bz)))
         );
      });
   }

   @Nullable
   private World findWorld(@Nonnull CommandContext context) {
      // An explicit world name comes first and is used as given.
      if (context.provided(this.world)) {
         return Universe.get().getWorld(context.get(this.world));
      }

      // Otherwise a player sender uses the world that owns its entity store; a stale player ref
      // falls through to the next step.
      Ref<EntityStore> playerRef = context.senderAsPlayerRef();
      if (playerRef != null && playerRef.isValid()) {
         return playerRef.getStore().getExternalData().getWorld();
      }

      Collection<World> worlds = Universe.get().getWorlds().values();
      // Other senders fall back to the only world. With two or more worlds loaded, or none, the
      // result is null.
      return worlds.size() == 1 ? worlds.iterator().next() : null;
   }
}
