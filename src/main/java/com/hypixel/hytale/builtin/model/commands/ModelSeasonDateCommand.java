/*
 * Adds the "seasondate" model command, which changes the date that SeasonalCondition uses. The
 * bare command clears the override. The usage variant that takes a date argument sets the
 * override. Both forms then refresh conditional attachments so models are evaluated again, and
 * both require the same "model.seasondate" permission.
 */
package com.hypixel.hytale.builtin.model.commands;

import com.hypixel.hytale.builtin.model.ModelPlugin;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.model.config.condition.SeasonalCondition;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.arguments.system.RequiredArg;
import com.hypixel.hytale.server.core.command.system.arguments.types.ArgTypes;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;
import com.hypixel.hytale.server.core.permissions.HytalePermissions;

import java.time.MonthDay;

import javax.annotation.Nonnull;

public class ModelSeasonDateCommand extends CommandBase {
   public ModelSeasonDateCommand() {
      super("seasondate", "server.commands.model.seasonDate.desc");
      this.requirePermission(HytalePermissions.fromCommand("model.seasondate"));
      this.addUsageVariant(new ModelSeasonDateSetCommand());
   }

   @Override
   protected void executeSync(@Nonnull CommandContext context) {
      // Setting the override to null clears any date set earlier with the variant.
      SeasonalCondition.setTodayOverride(null);
      // The refresh follows the change so attachments are evaluated again with the new date.
      ModelPlugin.get().refreshConditionalAttachments();
      context.sendMessage(Message.translation("server.commands.model.seasonDate.reset"));
   }

   /**
    * Variant that takes one required date argument; it uses the same permission as the parent
    * command.
    */
   private static class ModelSeasonDateSetCommand extends CommandBase {
      @Nonnull
      private final RequiredArg<String> dateArg = this.withRequiredArg("date", "server.commands.model.seasonDate.date.desc", ArgTypes.STRING);

      ModelSeasonDateSetCommand() {
         super("server.commands.model.seasonDate.set.desc");
         this.requirePermission(HytalePermissions.fromCommand("model.seasondate"));
      }

      @Override
      protected void executeSync(@Nonnull CommandContext context) {
         String dateText = this.dateArg.get(context);
         // parseMonthDay returns null for text it cannot parse, which leads to the invalid-date
         // branch.
         MonthDay today = SeasonalCondition.parseMonthDay(dateText);
         if (today == null) {
            // On invalid input, the current override and attachments are left unchanged, and the
            // rejected text is sent back to the sender.
            context.sendMessage(Message.translation("server.commands.model.seasonDate.invalidDate").param("date", dateText));
         } else {
            // The override is set before the refresh so the refresh sees the new month and day.
            SeasonalCondition.setTodayOverride(today);
            ModelPlugin.get().refreshConditionalAttachments();
            context.sendMessage(Message.translation("server.commands.model.seasonDate.set").param("date", dateText));
         }
      }
   }
}
