/*
 * Player command that places a debug text label in front of the player's eyes, turned with their
 * head rotation, in a random light colour. It reads the player's position, head rotation and eye
 * height, builds a placement matrix, and passes text, colour and flag bits to DebugUtils.addText.
 * It then sends a fixed confirmation message.
 */
package com.hypixel.hytale.server.core.modules.debug.commands;

import com.hypixel.hytale.common.util.StringUtil;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.math.vector.Rotation3f;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.FlagArg;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.AbstractPlayerCommand;
import com.hypixel.hytale.server.core.modules.debug.DebugUtils;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.concurrent.ThreadLocalRandom;

import javax.annotation.Nonnull;

import org.joml.Matrix4d;
import org.joml.Vector3d;
import org.joml.Vector3f;

public class DebugShapeTextCommand extends AbstractPlayerCommand {
   private static final double DISTANCE = 3.0;
   private static final double SIZE = 0.5;
   @Nonnull
   private static final Message MESSAGE_COMMANDS_DEBUG_SHAPE_TEXT_SUCCESS = Message.translation("server.commands.debug.shape.text.success");
   @Nonnull
   private final FlagArg fadeFlag = this.withFlagArg("fade", "server.commands.debug.shape.flag.fade.desc");
   @Nonnull
   private final FlagArg noBillboardFlag = this.withFlagArg("no-billboard", "server.commands.debug.shape.flag.noBillboard.desc");
   @Nonnull
   private final RequiredArg<String> textArg = this.withRequiredArg("text", "server.commands.debug.shape.text.text.desc", ArgTypes.STRING);

   /**
    * Field initialisers, including the withFlagArg and withRequiredArg calls, run right after this
    * super call, so arguments are registered on an already set up base command.
    */
   public DebugShapeTextCommand() {
      super("text", "server.commands.debug.shape.text.desc");
   }

   @Override
   protected void execute(
      @Nonnull CommandContext context, @Nonnull Store<EntityStore> store, @Nonnull Ref<EntityStore> ref, @Nonnull PlayerRef playerRef, @Nonnull World world
   ) {
      TransformComponent transformComponent = store.getComponent(ref, TransformComponent.getComponentType());

      // The player entity is assumed to carry both a transform and a head rotation; only
      // assertions check this.
      assert transformComponent != null;

      HeadRotation headRotationComponent = store.getComponent(ref, HeadRotation.getComponentType());

      assert headRotationComponent != null;

      Vector3d pos = transformComponent.getPosition();
      Rotation3f headRotation = headRotationComponent.getRotation();
      float eyeHeight = ModelComponent.getEyeHeight(ref, store);
      // Operations apply to the text's vertices in reverse. They are scaled to half size and
      // pushed 3 units along local −Z, then pitched and yawed. Last, they move to eye height above
      // the player's position, so the label sits 3 units out along the view.
      Matrix4d matrix = new Matrix4d()
         .translate(pos.x, pos.y + eyeHeight, pos.z)
         .rotateY(headRotation.yaw())
         .rotateX(headRotation.pitch())
         .translate(0.0, 0.0, -3.0)
         .scale(0.5);
      ThreadLocalRandom random = ThreadLocalRandom.current();
      // nextFloat is in [0, 1), so each channel is in [0.5, 1.0), keeping the colour light.
      Vector3f color = new Vector3f(0.5F + 0.5F * random.nextFloat(), 0.5F + 0.5F * random.nextFloat(), 0.5F + 0.5F * random.nextFloat());
      // Bit 1 marks fade and bit 8 marks no billboard; both flags together give 9.
      int flags = 0;
      if (context.get(this.fadeFlag)) {
         flags |= 1;
      }

      if (context.get(this.noBillboardFlag)) {
         flags |= 8;
      }

      // '|' in the argument marks a line break.
      String text = StringUtil.stripQuotes(context.get(this.textArg)).replace('|', '\n');
      // After quote stripping, an argument such as "a|b" becomes the two lines a and b.
      DebugUtils.addText(world, matrix, text, color, 1.0F, 30.0F, flags);
      context.sendMessage(MESSAGE_COMMANDS_DEBUG_SHAPE_TEXT_SUCCESS);
   }
}
