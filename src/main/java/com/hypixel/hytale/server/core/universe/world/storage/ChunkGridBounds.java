/*
 * Describes a fixed-size box of chunks, 1 to 4 on each axis, and checks whether grid-local column
 * (x, z) or section (x, y, z) coordinates fall inside it.
 */
package com.hypixel.hytale.server.core.universe.world.storage;

public class ChunkGridBounds {
    public static final int MAX_SIZE_CHUNKS = 4;
    private final int xSize;
    private final int ySize;
    private final int zSize;

    public ChunkGridBounds(int xSize, int ySize, int zSize) {
        // Sizes of zero, negative values or values above MAX_SIZE_CHUNKS all throw.
        if (xSize <= 0 || ySize <= 0 || zSize <= 0 || xSize > 4 || ySize > 4 || zSize > 4) {
            throw new IllegalArgumentException("Chunk grid bounds size must be 1 to 4 on every axis, got " + xSize + ", " + ySize + ", " + zSize);
        }
        this.xSize = xSize;
        this.ySize = ySize;
        this.zSize = zSize;
    }

    public int getXSize() {
        return this.xSize;
    }

    public int getYSize() {
        return this.ySize;
    }

    public int getZSize() {
        return this.zSize;
    }

    public boolean canContainColumn(int chunkX, int chunkZ) {
        // Bounds are half-open from zero, so xSize 3 accepts chunkX 0, 1 and 2 and rejects -1 and
        // 3.
        return chunkX >= 0 && chunkZ >= 0 && chunkX < this.xSize && chunkZ < this.zSize;
    }

    public boolean canContainSection(int chunkX, int chunkY, int chunkZ) {
        return this.canContainColumn(chunkX, chunkZ) && chunkY >= 0 && chunkY < this.ySize;
    }
}
