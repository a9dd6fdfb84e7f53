package com.hypixel.hytale.builtin.worldgen.cave;

/**
 * What a child node's yaw is relative to.
 */
public enum CaveYawMode {
   /** The yaw of the parent node. */
   NODE
}
