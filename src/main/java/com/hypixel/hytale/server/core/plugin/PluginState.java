/*
 * Lifecycle states in order; only SETUP and ENABLED let a plugin register.
 */
package com.hypixel.hytale.server.core.plugin;

/**
 * Where a plugin is in its life: created, set up, started (enabled), or shut down.
 */
public enum PluginState {
   NONE,
   SETUP,
   ENABLED,
   SHUTDOWN;
}
