/*
 * Base class for a HUD widget, a UISurface placed in a HudWidgetSlot with an integer order.
 * Visibility starts false and changes only when notifyVisibilityChanged is called, so the flag
 * reflects the last reported state.
 */
package com.hypixel.hytale.server.core.modules.ui;

import com.hypixel.hytale.protocol.packets.interface_.HudWidgetSlot;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class UIHudWidget extends UISurface {
   @Nonnull
   private final HudWidgetSlot slot;
   private final int order;
   private boolean visible;

   protected UIHudWidget(@Nonnull String id, @Nonnull HudWidgetSlot slot, int order) {
      // Widgets built without a path pass null to UISurface.
      this(id, null, slot, order);
   }

   protected UIHudWidget(@Nonnull String id, @Nullable String path, @Nonnull HudWidgetSlot slot, int order) {
      super(id, path);
      this.slot = slot;
      this.order = order;
   }

   @Nonnull
   public HudWidgetSlot getSlot() {
      return this.slot;
   }

   public int getOrder() {
      return this.order;
   }

   public boolean isVisible() {
      return this.visible;
   }

   public void notifyVisibilityChanged(boolean visible) {
      this.visible = visible;
   }
}
