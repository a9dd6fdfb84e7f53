/*
 * Names the three events a volume handles; each TriggerContext carries one of them.
 */
package com.hypixel.hytale.builtin.triggervolumes.effect;

/**
 * What happened to a trigger volume: an entity entered or left it, or it received a signal.
 */
public enum TriggerEventType {
   ENTER,
   EXIT,
   SIGNAL_RECEIVED;
}
