/*
 * Walks one consumer's slice of a shared offset table, emitting world positions around a center in
 * the table's stored order. configure sets the squared radius and must run before init. init
 * clamps the requested distance window to that radius and binary-searches the table's distSq
 * array, which must be ascending, for a cursor range. advance steps through that range into one
 * reused SpherePosition, and getCompletedDistSq reports how far the walk has fully covered.
 */
package com.hypixel.hytale.math.iterator;

import javax.annotation.Nonnull;

/**
 * Per-consumer iterator over a {@link SphereOffsets} table.
 */
public final class SphereSpiralIterator {

    @Nonnull
    private final SphereOffsets shared;
    private volatile int playerRsq;
    private int centerX, centerY, centerZ;
    private int cursor, startCursor, endCursor;
    /**
     * Window bounds as given to init, with the end already clamped; getCompletedDistSq reports
     * them before the first step and after the last.
     */
    private int startDistSqAtInit, endDistSqAtInit;
    @Nonnull
    private final SpherePosition position = new SpherePosition();

    public SphereSpiralIterator(@Nonnull SphereOffsets shared) {
        this.shared = shared;
    }

    public void configure(int playerR) {
        if (playerR < 0) {
            throw new IllegalArgumentException("radius must be non-negative: R=" + playerR);
        }
        if (playerR > shared.maxR) {
            throw new IllegalArgumentException("player radius " + playerR
                + " exceeds shared max " + shared.maxR);
        }
        this.playerRsq = playerR * playerR;
    }

    public void init(int cx, int cy, int cz) {
        init(cx, cy, cz, 0, Integer.MAX_VALUE);
    }

    public void init(int cx, int cy, int cz, int startDistSq, int endDistSq) {
        this.centerX = cx;
        this.centerY = cy;
        this.centerZ = cz;
        // The three-argument init passes Integer.MAX_VALUE, so there the window ends at the
        // configured radius squared.
        int effEnd = Math.min(endDistSq, playerRsq);
        this.startDistSqAtInit = startDistSq;
        this.endDistSqAtInit = effEnd;
        this.cursor = lowerBound(shared.distSq, startDistSq);
        this.startCursor = this.cursor;
        this.endCursor = upperBound(shared.distSq, effEnd);
    }

    public boolean containsOffset(int dx, int dy, int dz) {
        return dx * dx + dy * dy + dz * dz <= playerRsq;
    }

    public int getRadiusSquared() {
        return playerRsq;
    }

    /**
     * Half-height of the sphere column at horizontal offset {@code (dx, dz)}.
     */
    public static int columnHalfHeight(int radiusSq, int dx, int dz) {
        // Long arithmetic avoids int overflow; e.g. radiusSq=25, dx=3, dz=0 leaves 16 and gives
        // half-height 4, while a negative remainder returns -1 for a column outside the sphere.
        long remaining = (long) radiusSq - (long) dx * dx - (long) dz * dz;
        return remaining < 0 ? -1 : (int) Math.sqrt(remaining);
    }

    public boolean advance() {
        if (cursor >= endCursor) {
            return false;
        }
        int i = cursor;
        // The same position object is overwritten on every call, so callers must copy any values
        // they keep past the next advance.
        position.x = centerX + shared.dx[i];
        position.y = centerY + shared.dy[i];
        position.z = centerZ + shared.dz[i];
        position.distSq = shared.distSq[i];
        cursor = i + 1;
        return true;
    }

    @Nonnull
    public SpherePosition position() {
        return position;
    }

    /**
     * Largest squared distance whose entries have all been emitted: with distSq [0,1,1,2] and two
     * steps taken, the next entry is still 1, so 0 is returned.
     */
    public int getCompletedDistSq() {
        if (cursor >= endCursor) {
            return endDistSqAtInit;
        } else if (cursor == startCursor) {
            return startDistSqAtInit - 1;
        } else {
            int prevDistSq = shared.distSq[cursor - 1];
            int nextDistSq = shared.distSq[cursor];
            if (nextDistSq > prevDistSq) {
                return prevDistSq;
            } else {
                return prevDistSq - 1;
            }
        }
    }

    @Nonnull
    public SphereOffsets sharedOffsets() {
        return shared;
    }

    /**
     * First index holding a value >= target; upperBound finds the first > target, so for [0,1,1,2]
     * and target 1 they give 1 and 3, and [1,3) is exactly distance 1.
     */
    private static int lowerBound(int[] arr, int target) {
        int lo = 0;
        int hi = arr.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (arr[mid] < target) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }

    private static int upperBound(int[] arr, int target) {
        int lo = 0;
        int hi = arr.length;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (arr[mid] <= target) {
                lo = mid + 1;
            } else {
                hi = mid;
            }
        }
        return lo;
    }
}
