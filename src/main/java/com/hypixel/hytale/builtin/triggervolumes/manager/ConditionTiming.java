/*
 * Two choices for when a volume's effect asset evaluates its conditions, measured against the
 * volume's activation delay.
 */
package com.hypixel.hytale.builtin.triggervolumes.manager;

/**
 * When an effect asset's conditions are checked: once the volume's activation delay has passed, or at once.
 */
public enum ConditionTiming {
   AFTER_VOLUME_DELAY,
   BEFORE_VOLUME_DELAY;
}
