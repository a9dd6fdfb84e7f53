/*
 * A single shared instance answers every permission and group check with true, and writes each
 * reply to the Console logger at info level as plain text.
 */
package com.hypixel.hytale.server.core.command.system;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nonnull;

/**
 * The server console as a command sender: it may run every command, and answers are logged as translated text.
 */
public final class ConsoleSender implements CommandSender {
   @Nonnull
   public static final ConsoleSender INSTANCE = new ConsoleSender();
   private static final HytaleLogger LOGGER = HytaleLogger.get("Console");

   /**
    * The private constructor keeps INSTANCE the only console sender.
    */
   private ConsoleSender() {
   }

   @Override
   public void sendMessage(@Nonnull Message message) {
      // toPlainText turns the message into text for the log, since the log shows no formatting.
      LOGGER.atInfo().log(message.toPlainText());
   }

   @Override
   public boolean hasPermission(@Nonnull String permission) {
      return true;
   }

   @Override
   public boolean isInPermissionGroup(@Nonnull String group) {
      return true;
   }
}
