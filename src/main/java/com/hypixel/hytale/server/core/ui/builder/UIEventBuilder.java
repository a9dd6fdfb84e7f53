/*
 * Accumulates event bindings in call order, each pairing a binding type and a selector with the
 * data sent back.
 */
package com.hypixel.hytale.server.core.ui.builder;

import com.hypixel.hytale.protocol.packets.interface_.CustomUIEventBindingType;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Collects the event bindings of a custom page build.
 */
public class UIEventBuilder {
   @Nonnull
   private final List<UIEventBuilder.Binding> bindings = new ArrayList<>();

   public void addEventBinding(@Nonnull CustomUIEventBindingType type, @Nonnull String selector, @Nonnull EventData data) {
      // The EventData is stored by reference, so appending to it after this call changes the
      // binding too.
      this.bindings.add(new UIEventBuilder.Binding(type, selector, data));
   }

   @Nonnull
   public List<UIEventBuilder.Binding> getBindings() {
      // Returns the live list in the order the bindings were added.
      return this.bindings;
   }

   public record Binding(@Nonnull CustomUIEventBindingType type, @Nonnull String selector, @Nonnull EventData data) {
   }
}
