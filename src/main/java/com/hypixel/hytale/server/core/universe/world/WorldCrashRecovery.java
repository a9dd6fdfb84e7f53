/*
 * Plain constant set; the declaration order fixes each constant's ordinal.
 */
package com.hypixel.hytale.server.core.universe.world;

/**
 * What happens when a world crashes: nothing, a reload of the world, or a server shutdown.
 */
public enum WorldCrashRecovery {
   None,
   Reload,
   Shutdown;
}
