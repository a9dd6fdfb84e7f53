/*
 * Keeps the cancel flag in a plain field. setCancelled(false) undoes an earlier cancel, and the
 * last write wins.
 */
package com.hypixel.hytale.component.system;

/**
 * An {@link EcsEvent} with a cancel flag, not cancelled at first.
 */
public abstract class CancellableEcsEvent extends EcsEvent implements ICancellableEcsEvent {
   private boolean cancelled;

   @Override
   public boolean isCancelled() {
      return this.cancelled;
   }

   @Override
   public void setCancelled(boolean cancelled) {
      this.cancelled = cancelled;
   }
}
