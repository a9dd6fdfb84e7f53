/*
 * Accumulates commands in call order as a type, a selector and a value, read out through
 * getCommands; the builder sends nothing itself.
 */
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.server.core.Message;
import com.hypixel.hytale.server.core.ui.Value;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Collects the commands of a custom page build, in order: documents appended to the page or to an
 * element, element lists cleared, and element properties set ({@code "#Id.Property"} selectors).
 */
public class UICommandBuilder {
   @Nonnull
   private final List<UICommandBuilder.Command> commands = new ArrayList<>();

   /**
    * Appends a UI document to the page.
    */
   public void append(@Nonnull String document) {
      // A null selector marks an append to the page itself rather than to an element.
      this.commands.add(new UICommandBuilder.Command(UICommandBuilder.Type.Append, null, document));
   }

   /**
    * Appends a UI document as a child of the selected element.
    */
   public void append(@Nonnull String selector, @Nonnull String document) {
      this.commands.add(new UICommandBuilder.Command(UICommandBuilder.Type.Append, selector, document));
   }

   public void clear(@Nonnull String selector) {
      // Clear carries no value.
      this.commands.add(new UICommandBuilder.Command(UICommandBuilder.Type.Clear, selector, null));
   }

   public void set(@Nonnull String selector, @Nonnull String value) {
      this.commands.add(new UICommandBuilder.Command(UICommandBuilder.Type.Set, selector, value));
   }

   public void set(@Nonnull String selector, boolean value) {
      // The boolean is boxed, so set values keep their Java type (String, Boolean, Message or
      // Value) and a reader tells them apart at run time.
      this.commands.add(new UICommandBuilder.Command(UICommandBuilder.Type.Set, selector, value));
   }

   public void set(@Nonnull String selector, @Nonnull Message value) {
      this.commands.add(new UICommandBuilder.Command(UICommandBuilder.Type.Set, selector, value));
   }

   public void set(@Nonnull String selector, @Nonnull Value<?> value) {
      this.commands.add(new UICommandBuilder.Command(UICommandBuilder.Type.Set, selector, value));
   }

   @Nonnull
   public List<UICommandBuilder.Command> getCommands() {
      // Returns the live list, so commands added later also show in a list a caller already holds.
      return this.commands;
   }

   public static enum Type {
      Append,
      Clear,
      Set;
   }

   public record Command(@Nonnull UICommandBuilder.Type type, @Nullable String selector, @Nullable Object value) {
   }
}
