package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.protocol.packets.interface_.ServersideUICommand;
import com.hypixel.hytale.server.core.modules.ui.UIHudWidget;
import com.hypixel.hytale.server.core.universe.PlayerRef;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nonnull;

/**
 * The serverside HUD widgets of a player, by id. The protocol has no packet yet that carries a
 * widget's commands to the client, so they are dropped.
 */
public class HudManager {
   @Nonnull
   private final Map<String, UIHudWidget> widgets = new ConcurrentHashMap<>();

   /**
    * Replaces (and unbinds) a widget registered before with the same id.
    */
   public void dev_registerWidget(@Nonnull PlayerRef playerRef, @Nonnull UIHudWidget widget) {
      UIHudWidget previous = this.widgets.put(widget.getId(), widget);
      if (previous != null && previous != widget) {
         previous.unbind();
      }

      Consumer<ServersideUICommand[]> emitter = commands -> {};
      widget.bind(playerRef, emitter);
   }

   public void dev_setWidgetVisible(@Nonnull PlayerRef playerRef, @Nonnull UIHudWidget widget, boolean visible) {
      if (this.widgets.get(widget.getId()) == widget) {
         widget.notifyVisibilityChanged(visible);
      }
   }

   public void dev_unregisterWidget(@Nonnull PlayerRef playerRef, @Nonnull String widgetId) {
      UIHudWidget widget = this.widgets.remove(widgetId);
      if (widget != null) {
         widget.notifyVisibilityChanged(false);
         widget.unbind();
      }
   }
}
