package com.hypixel.hytale.server.core.work;

import javax.annotation.Nonnull;

/**
 * Maps a work item's continuous proximity priority (measured in squared
 * blocks to the nearest player) onto the pool's discrete bands.
 * <p>
 * The work item keeps the continuous squared distance as its arrangement
 * priority inside the band.
 */
public final class PlayerProximity {
    /**
     * A priority that forces the urgent band.
     */
    public static final float FORCED = -1.0F;
    /**
     * From this priority (1056 blocks) on the work item progresses only at low
     * priority.
     */
    public static final float OUT_OF_VIEW = 1_115_136.0F;
    /**
     * Denotes objects without a player. It maps onto the low band and sorts
     * behind every other priority.
     */
    public static final float NO_PLAYER = Float.MAX_VALUE;
    /**
     * From this priority (32 blocks) on the work item progresses at normal
     * priority, below that at high priority.
     */
    private static final float HIGH_BAND_LIMIT = 1024.0F;

    private PlayerProximity() {
    }

    /**
     * The scheduling band for the given proximity priority.
     */
    @Nonnull
    public static WorkBand bandOf(float priority) {
        // Any negative value, FORCED included, is URGENT. This check comes first so it overrides
        // distance.
        if (priority < 0.0F) {
            return WorkBand.URGENT;
        }
        // NO_PLAYER and everything from 1056 blocks out lands here.
        if (priority >= OUT_OF_VIEW) {
            return WorkBand.LOW;
        }
        // For example, 500 is HIGH and 2000 is NORMAL. NaN fails every comparison and ends up
        // NORMAL.
        if (priority < HIGH_BAND_LIMIT) {
            return WorkBand.HIGH;
        }
        return WorkBand.NORMAL;
    }

    /**
     * Applies the band of the priority and the priority itself as the arrangement
     * priority to the work item.
     */
    public static void apply(@Nonnull WorkItem<?> item, float priority) {
        // The band and the cost come from the same value, so the order inside a band follows the
        // squared distance.
        item.setPriority(bandOf(priority), priority);
    }
}
