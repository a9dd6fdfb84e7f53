/*
 * Reports a player input action identified by a string id, in three final flavours that differ
 * only in the InputActionTrigger they return: Started, Completed and Canceled. The shared base
 * holds the player ref component and action id alongside what PlayerEvent keeps from the entity
 * ref and player, and builds the string form for every flavour.
 */
package com.hypixel.hytale.server.core.event.events.player;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.InputActionTrigger;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public abstract class PlayerInputActionEvent extends PlayerEvent<String> {
  @Nonnull
  private final PlayerRef playerRef;
  @Nonnull
  private final String actionId;

  /**
   * The class is abstract and the constructor protected, so instances come only through
   * subclasses; the ref and player are handed on to PlayerEvent.
   */
  protected PlayerInputActionEvent(
      @Nonnull Ref<EntityStore> ref, @Nonnull Player player, @Nonnull PlayerRef playerRefComponent, @Nonnull String actionId
  ) {
    super(ref, player);
    this.playerRef = playerRefComponent;
    this.actionId = actionId;
  }

  @Nonnull
  public PlayerRef getPlayerRefComponent() {
    return this.playerRef;
  }

  @Nonnull
  public String getActionId() {
    return this.actionId;
  }

  /**
   * Each subclass returns a fixed constant, so the trigger follows from the concrete class alone.
   */
  @Nonnull
  public abstract InputActionTrigger getTrigger();

  @Nonnull
  @Override
  public String toString() {
    // For a Started event with action id jump this yields Started{actionId='jump'} followed by a
    // space and PlayerEvent's own text.
    return this.getClass().getSimpleName() + "{actionId='" + this.actionId + "'} " + super.toString();
  }

  public static final class Canceled extends PlayerInputActionEvent {
    public Canceled(@Nonnull Ref<EntityStore> ref, @Nonnull Player player, @Nonnull PlayerRef playerRefComponent, @Nonnull String actionId) {
      super(ref, player, playerRefComponent, actionId);
    }

    @Nonnull
    @Override
    public InputActionTrigger getTrigger() {
      return InputActionTrigger.Canceled;
    }
  }

  public static final class Completed extends PlayerInputActionEvent {
    public Completed(@Nonnull Ref<EntityStore> ref, @Nonnull Player player, @Nonnull PlayerRef playerRefComponent, @Nonnull String actionId) {
      super(ref, player, playerRefComponent, actionId);
    }

    @Nonnull
    @Override
    public InputActionTrigger getTrigger() {
      return InputActionTrigger.Completed;
    }
  }

  public static final class Started extends PlayerInputActionEvent {
    public Started(@Nonnull Ref<EntityStore> ref, @Nonnull Player player, @Nonnull PlayerRef playerRefComponent, @Nonnull String actionId) {
      super(ref, player, playerRefComponent, actionId);
    }

    @Nonnull
    @Override
    public InputActionTrigger getTrigger() {
      return InputActionTrigger.Started;
    }
  }
}
