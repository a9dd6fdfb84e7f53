/*
 * Carries the sender and the map of parsed argument values for one command run; CommandManager
 * builds it once a line has parsed. Commands read values through get, which falls back to the
 * argument's value when absent. They answer through sendMessage, which goes straight to the
 * sender.
 */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.command.system.arguments.system.Argument;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * One run of a command: who typed it and the argument values parsed from the line.
 */
public final class CommandContext {
   @Nonnull
   private final CommandSender sender;
   @Nonnull
   private final Map<Argument<?>, Object> values;

   /**
    * Package-private, so only the command system creates contexts; the value map is stored as
    * passed.
    */
   CommandContext(@Nonnull CommandSender sender, @Nonnull Map<Argument<?>, Object> values) {
      this.sender = sender;
      this.values = values;
   }

   public void sendMessage(@Nonnull Message message) {
      this.sender.sendMessage(message);
   }

   /** Whether a player typed the command. */
   public boolean isPlayer() {
      // Only a PlayerRef sender counts; the console sender and any other sender do not.
      return this.sender instanceof PlayerRef;
   }

   /** The entity of the player that typed the command, or null when the sender is not a player in a world. */
   @Nullable
   public Ref<EntityStore> senderAsPlayerRef() {
      // The pattern variable reads the reference straight from the PlayerRef; any other kind of
      // sender gives null.
      return this.sender instanceof PlayerRef playerRef ? playerRef.getReference() : null;
   }

   /** Whether the line gave the argument. */
   public boolean provided(@Nonnull Argument<?> argument) {
      // Presence is decided by the map keys, so a flag stored as TRUE and an option given with a
      // value both count.
      return this.values.containsKey(argument);
   }

   /** The argument's value in this run, or its value when absent if the line did not give it. */
   @SuppressWarnings("unchecked")
   public <T> T get(@Nonnull Argument<T> argument) {
      // containsKey decides presence rather than a null test on the value. A left-out flag
      // therefore returns FALSE from FlagArg, and a left-out OptionalArg returns null.
      return this.values.containsKey(argument) ? (T) this.values.get(argument) : argument.getValueWhenAbsent();
   }
}
