/*
 * Base for pages whose content a subclass's build writes into a command builder and an event
 * builder. rebuild converts those into protocol commands and event bindings and writes them as one
 * CustomPage packet with the page's lifetime. Closing goes through the player's PageManager, so
 * only the page currently open gets closed. Both rebuild and close need the player's entity to be
 * valid and otherwise do nothing.
 */
package com.hypixel.hytale.server.core.entity.entities.player.pages;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.protocol.packets.interface_.CustomPage;
import com.hypixel.hytale.protocol.packets.interface_.CustomPageLifetime;
import com.hypixel.hytale.protocol.packets.interface_.CustomUICommand;
import com.hypixel.hytale.protocol.packets.interface_.CustomUICommandType;
import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBinding;
import com.hypixel.hytale.protocol.packets.interface_.UIDataValue;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.modules.ui.Ui;
import com.hypixel.hytale.server.core.ui.Value;
import com.hypixel.hytale.server.core.ui.builder.UICommandBuilder;
import com.hypixel.hytale.server.core.ui.builder.UIEventBuilder;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonDocument;
import org.bson.BsonString;

/**
 * A custom UI page shown to one player, described by the commands and event bindings its build
 * writes.
 */
public abstract class CustomUIPage {
   @Nonnull
   protected final PlayerRef playerRef;
   /**
    * Sent with every build of the page.
    */
   @Nonnull
   protected final CustomPageLifetime lifetime;

   protected CustomUIPage(@Nonnull PlayerRef playerRef, @Nonnull CustomPageLifetime lifetime) {
      this.playerRef = playerRef;
      this.lifetime = lifetime;
   }

   public abstract void build(
      @Nonnull Ref<EntityStore> ref, @Nonnull UICommandBuilder commandBuilder, @Nonnull UIEventBuilder eventBuilder, @Nonnull Store<EntityStore> store
   );

   /**
    * Builds the page again for the player's entity and sends the build to the player; nothing
    * happens while the player has none.
    */
   protected void rebuild() {
      Ref<EntityStore> ref = this.playerRef.getReference();
      if (ref != null && ref.isValid()) {
         UICommandBuilder commandBuilder = new UICommandBuilder();
         UIEventBuilder eventBuilder = new UIEventBuilder();
         this.build(ref, commandBuilder, eventBuilder, ref.getStore());
         // Each builder command type is matched to the protocol type by enum constant name, so
         // valueOf throws if the protocol enum has no constant with the same name.
         CustomUICommand[] commands = commandBuilder.getCommands()
            .stream()
            .map(command -> new CustomUICommand(CustomUICommandType.valueOf(command.type().name()), command.selector(), dataValue(command.value())))
            .toArray(CustomUICommand[]::new);
         // Every data field of a binding is written as a BSON string, and the document goes to the
         // player as JSON text.
         CustomUIEventBinding[] bindings = eventBuilder.getBindings().stream().map(binding -> {
            BsonDocument data = new BsonDocument();
            binding.data().getFields().forEach((key, value) -> data.put(key, new BsonString(value)));
            return new CustomUIEventBinding(binding.type(), binding.selector(), data.toJson());
         }).toArray(CustomUIEventBinding[]::new);
         this.playerRef.getPacketHandler().write(new CustomPage(this.lifetime, commands, bindings));
      }
   }

   /**
    * A command value as the UI data value sent for it; a document value reference goes as an object
    * of type "Value" with its Document and Name.
    */
   @Nullable
   private static UIDataValue dataValue(@Nullable Object value) {
      // Example: the text "Play" becomes a string value and true becomes a boolean value; the null
      // case is checked before any type case.
      return switch (value) {
         case null -> null;
         case String text -> Ui.stringVal(text);
         case Boolean flag -> Ui.boolVal(flag);
         case Message message -> Ui.formattedMessageVal(message.getFormattedMessage());
         case Value<?> reference -> Ui.obj("Value").put("Document", reference.document()).put("Name", reference.name()).build();
         // Any other type, such as a number, makes the whole rebuild fail with
         // IllegalArgumentException before any packet is written.
         default -> throw new IllegalArgumentException("Unsupported custom UI value " + value);
      };
   }

   /**
    * Closes the page if it is the one the player has open.
    */
   protected void close() {
      Ref<EntityStore> ref = this.playerRef.getReference();
      if (ref != null && ref.isValid()) {
         // The page manager is reached through the player component so that it can confirm this
         // page is the one currently open.
         Player player = ref.getStore().getComponent(ref, Player.getComponentType());
         if (player != null) {
            player.getPageManager().closeCustomPage(this);
         }
      }
   }
}
