package com.hypixel.hytale.server.core.work;

/**
 * A coarse priority tier of work. Between the tiers the pool arranges by tier,
 * inside a tier by cost.
 */
public enum WorkBand {
    /**
     * Selected before every other band and not charged to the service of its
     * bucket.
     */
    URGENT,
    HIGH,
    NORMAL,
    LOW;

    /**
     * Declaration order is the rank: ordinals index the per-band arrays, and lower ordinals are
     * selected first.
     */
    static final WorkBand[] VALUES = values();
}
