/*
 * CancellableEcsEvent implements this with one field that starts false.
 */
package com.hypixel.hytale.component.system;

/**
 * An event that a handler can cancel; whoever invoked it reads the flag afterwards.
 */
public interface ICancellableEcsEvent {
   boolean isCancelled();

   void setCancelled(boolean cancelled);
}
