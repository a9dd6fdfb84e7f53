/*
 * Tells the systems notified of a new entity whether it was just created or was loaded from
 * storage.
 */
package com.hypixel.hytale.component;

/**
 * Why an entity enters a store: newly created, or read back from storage.
 */
public enum AddReason {
   SPAWN,
   LOAD;
}
