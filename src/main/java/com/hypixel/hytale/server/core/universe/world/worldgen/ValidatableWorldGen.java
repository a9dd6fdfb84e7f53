/*
 * A generator implements this to check its own setup through validate.
 */
package com.hypixel.hytale.server.core.universe.world.worldgen;

/**
 * A generator that can check itself after it is built; false rejects it.
 */
public interface ValidatableWorldGen {
   boolean validate();
}
