/*
 * Keeps a player's serverside HUD widgets by id and turns each change to that set into packets for
 * the player. Registering binds the widget to a command emitter and announces it to the player. A
 * visibility change sends the new state and runs the widget's show or hide hook. Unregistering
 * marks the widget hidden, unbinds it and closes its surface. The visibility call acts only on the
 * widget object currently registered under its id.
 */
package com.hypixel.hytale.server.core.entity.entities.player.hud;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.packets.interface_.ApplyServersideUICommands;
import com.hypixel.hytale.protocol.packets.interface_.CloseServersideUISurface;
import com.hypixel.hytale.protocol.packets.interface_.RegisterServersideHudWidget;
import com.hypixel.hytale.protocol.packets.interface_.ServersideUICommand;
import com.hypixel.hytale.protocol.packets.interface_.SetServersideHudWidgetVisible;
import com.hypixel.hytale.protocol.packets.interface_.UISurfaceKind;
import com.hypixel.hytale.server.core.modules.ui.UIHudWidget;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The serverside HUD widgets of a player, by id. Registering, showing, hiding and unregistering a
 * widget is sent to the player, a widget's commands go to the player as ApplyServersideUICommands,
 * and the player's property changes and commands come back to it through ServersideUIPacketHandler.
 */
public class HudManager {
   @Nonnull
   private final Map<String, UIHudWidget> widgets = new ConcurrentHashMap<>();

   /**
    * Replaces (and unbinds) a widget registered before with the same id, and sends the widget with
    * its data context to the player while the player has an entity.
    */
   public void dev_registerWidget(@Nonnull PlayerRef playerRef, @Nonnull UIHudWidget widget) {
      UIHudWidget previous = this.widgets.put(widget.getId(), widget);
      // The identity check keeps a widget that is registered twice from being unbound right before
      // it is bound again.
      if (previous != null && previous != widget) {
         previous.unbind();
      }

      // Each emitter captures the widget's id, so the commands of this widget are always addressed
      // to its own HUD surface.
      Consumer<ServersideUICommand[]> emitter = commands -> playerRef.getPacketHandler()
         .write(new ApplyServersideUICommands(UISurfaceKind.Hud, widget.getId(), commands));
      widget.bind(playerRef, emitter);
      Ref<EntityStore> ref = playerRef.getReference();
      // Without an entity there is no store to build the data context from, so the registration
      // packet is skipped, while the widget stays stored and bound.
      if (ref != null) {
         playerRef.getPacketHandler()
            .write(
               new RegisterServersideHudWidget(
                  widget.getId(), widget.getXamlFilePath(), widget.getSlot(), widget.getOrder(), widget.createDataContext(ref, ref.getStore())
               )
            );
      }
   }

   @Nullable
   public UIHudWidget getWidget(@Nonnull String widgetId) {
      return this.widgets.get(widgetId);
   }

   /**
    * A change of visibility is sent to the player; a widget that becomes visible is shown (onShow) and one that stops
    * being visible is hidden (onHide), with the player's entity.
    */
   public void dev_setWidgetVisible(@Nonnull PlayerRef playerRef, @Nonnull UIHudWidget widget, boolean visible) {
      // Compared by identity, so a stale widget object that another widget with the same id has
      // replaced is ignored.
      if (this.widgets.get(widget.getId()) == widget) {
         // Computed before notifyVisibilityChanged so it reflects the state before this call;
         // setting the same visibility twice sends no packet and runs no hook.
         boolean changed = widget.isVisible() != visible;
         widget.notifyVisibilityChanged(visible);
         if (changed) {
            playerRef.getPacketHandler().write(new SetServersideHudWidgetVisible(widget.getId(), visible));
         }

         Ref<EntityStore> ref = playerRef.getReference();
         if (changed && ref != null) {
            if (visible) {
               widget.onShow(ref, ref.getStore());
            } else {
               widget.onHide(ref, ref.getStore());
            }
         }
      }
   }

   public void dev_unregisterWidget(@Nonnull PlayerRef playerRef, @Nonnull String widgetId) {
      UIHudWidget widget = this.widgets.remove(widgetId);
      if (widget != null) {
         // Marks the widget not visible before unbinding it; onHide is not run on this path.
         widget.notifyVisibilityChanged(false);
         widget.unbind();
         playerRef.getPacketHandler().write(new CloseServersideUISurface(UISurfaceKind.Hud, widgetId));
      }
   }
}
