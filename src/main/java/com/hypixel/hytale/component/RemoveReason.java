/*
 * Passed to ref and holder systems when an entity leaves a store.
 */
package com.hypixel.hytale.component;

/**
 * Why an entity leaves a store: deleted for good, unloaded to storage, or undone by the builder tools.
 */
public enum RemoveReason {
   REMOVE,
   UNLOAD,
   BUILDER_TOOLS_UNDO;
}
