package com.hypixel.hytale.builtin.worldgen.cave;

import javax.annotation.Nonnull;

/**
 * The cave types of a zone.
 */
public record CaveGenerator(@Nonnull CaveType[] caveTypes) {
}
