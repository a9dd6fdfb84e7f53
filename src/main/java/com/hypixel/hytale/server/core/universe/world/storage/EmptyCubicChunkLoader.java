/*
 * A stateless singleton cubic loader that behaves as if nothing is stored. Both load methods
 * complete at once with null, and the index list is empty. Section iteration calls neither
 * consumer, and close does nothing. Heightmap resolution aborts the heightmap and then completes.
 */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.function.consumer.TriIntConsumer;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.TreeHeightmap;

import it.unimi.dsi.fastutil.longs.LongList;

import java.util.concurrent.CompletableFuture;
import java.util.function.IntConsumer;

import javax.annotation.Nonnull;

public final class EmptyCubicChunkLoader
implements IChunkLoader.Cubic {
    @Nonnull
    public static final EmptyCubicChunkLoader INSTANCE = new EmptyCubicChunkLoader();

    /**
     * The private constructor makes INSTANCE the only instance.
     */
    private EmptyCubicChunkLoader() {
    }

    @Override
    @Nonnull
    public CompletableFuture<Holder<ChunkStore>> loadHolder(int chunkX, int chunkZ) {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Holder<ChunkStore>> loadSectionHolder(int chunkX, int sectionY, int chunkZ) {
        return CompletableFuture.completedFuture(null);
    }

    @Override
    @Nonnull
    public LongList getIndexes() {
        // LongList.of() with no arguments gives an immutable empty list.
        return LongList.of();
    }

    @Override
    public void forEachSection(@Nonnull TriIntConsumer indexConsumer) {
    }

    @Override
    public void forEachSectionY(int x, int z, @Nonnull IntConsumer indexConsumer) {
    }

    @Override
    public CompletableFuture<Void> resolveTreeHeightmapColumns(@Nonnull ChunkGrid chunkGrid, int x, int z, @Nonnull TreeHeightmap heightmap) {
        // The resolve is aborted before the already-completed future is returned, because there
        // are no columns to resolve.
        heightmap.abortResolve();
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public void close() {
    }
}
