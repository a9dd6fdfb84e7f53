/*
 * Two choices for whether rejection effects honour a volume's activation delay.
 */
package com.hypixel.hytale.builtin.triggervolumes.manager;

/**
 * Whether rejection effects wait for the volume's activation delay or run at once.
 */
public enum RejectionDelayMode {
   USE_VOLUME_DELAY,
   IMMEDIATE;
}
