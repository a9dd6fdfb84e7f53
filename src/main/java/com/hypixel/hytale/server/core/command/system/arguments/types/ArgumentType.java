/*
 * Base type of every argument parser: a subclass supplies parse, and it may widen getName or claim
 * the rest of the line through isGreedy.
 */
package com.hypixel.hytale.server.core.command.system.arguments.types;

import com.hypixel.hytale.server.core.Message;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Turns the text of one argument into its value. The name, a translation key, says in errors what the text should
 * have been ("an integer").
 */
public abstract class ArgumentType<T> {
   @Nonnull
   private final String nameKey;

   protected ArgumentType(@Nonnull String nameKey) {
      this.nameKey = nameKey;
   }

   @Nonnull
   public Message getName() {
      // Built anew on each call, so a subclass can add parameters to the result without affecting
      // other callers.
      return Message.translation(this.nameKey);
   }

   /** The value the text stands for, or null when it stands for none. */
   @Nullable
   public abstract T parse(@Nonnull String text);

   /** Whether the value is the rest of the line, spaces included, rather than one word. */
   public boolean isGreedy() {
      // Single-token by default; among the types shown, only GREEDY_STRING overrides this.
      return false;
   }
}
