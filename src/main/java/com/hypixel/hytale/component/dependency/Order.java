/*
 * Direction a dependency places its system relative to matched systems.
 */
package com.hypixel.hytale.component.dependency;

/**
 * Whether a system runs before or after what its dependency names.
 */
public enum Order {
   BEFORE,
   AFTER;
}
