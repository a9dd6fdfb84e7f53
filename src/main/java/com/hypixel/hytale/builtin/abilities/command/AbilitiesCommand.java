/*
 * Implements the abilities command. It gathers every loaded item that has an ability into a map
 * sorted by item id, sends the count, then sends one line per item with the ability's slot and its
 * description values. Only core and support abilities have description values; any other kind
 * shows "-".
 */
package com.hypixel.hytale.builtin.abilities.command;

import com.hypixel.hytale.protocol.AbilityDescriptionValue;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.asset.type.item.config.CoreItemAbility;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemAbility;
import com.hypixel.hytale.server.core.asset.type.item.config.SupportItemAbility;
import com.hypixel.hytale.server.core.command.system.CommandContext;
import com.hypixel.hytale.server.core.command.system.basecommands.CommandBase;

import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * {@code abilities}: lists every loaded ability item with its slot and its computed description
 * values.
 */
public class AbilitiesCommand extends CommandBase {
   public AbilitiesCommand() {
      super("abilities", "server.commands.abilities.desc");
   }

   @Override
   protected void executeSync(@Nonnull CommandContext context) {
      // A TreeMap sorts entries by item id in case-sensitive String order, so the listing is the
      // same on every run.
      Map<String, ItemAbility> abilities = new TreeMap<>();
      for (Item item : Item.getAssetMap().getAssetMap().values()) {
         // Items without an ability are skipped, so they are not included in the count sent below.
         if (item.getAbility() != null) {
            abilities.put(item.getId(), item.getAbility());
         }
      }

      // Sent first, so the count reflects only items that have an ability.
      context.sendMessage(Message.translation("server.commands.abilities.count").param("count", abilities.size()));
      for (Map.Entry<String, ItemAbility> entry : abilities.entrySet()) {
         context.sendMessage(
            Message.translation("server.commands.abilities.entry")
               .param("item", entry.getKey())
               .param("slot", entry.getValue().getSlot().name())
               .param("values", describe(descriptionValues(entry.getValue())))
         );
      }
   }

   @Nullable
   private static Map<String, AbilityDescriptionValue> descriptionValues(@Nonnull ItemAbility ability) {
      if (ability instanceof CoreItemAbility core) {
         return core.getDescriptionValues();
      } else {
         // Abilities that are neither core nor support yield null, which describe shows as "-".
         return ability instanceof SupportItemAbility support ? support.getDescriptionValues() : null;
      }
   }

   @Nonnull
   private static String describe(@Nullable Map<String, AbilityDescriptionValue> values) {
      if (values == null) {
         return "-";
      }

      StringBuilder text = new StringBuilder();
      for (Map.Entry<String, AbilityDescriptionValue> entry : values.entrySet()) {
         // Example: entries Damage with value 12 and Range with value 3 give "Damage=12, Range=3".
         // The order follows whatever order the values map iterates in.
         text.append(text.isEmpty() ? "" : ", ").append(entry.getKey()).append('=').append(entry.getValue().value);
      }

      return text.toString();
   }
}
