/*
 * Turns raw bytes from a subclass-defined source into a chunk holder. Subclasses supply
 * loadBuffer; loadHolder chains onto its future, decodes the buffer as a BSON document and
 * deserializes it through the ChunkStore registry. It then attaches a fresh ChunkSection to each
 * section holder present in the column and marks the WorldChunk as loaded at the requested
 * coordinates. A null buffer yields a null holder.
 */
package com.hypixel.hytale.server.core.universe.world.storage;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.server.core.universe.world.chunk.ChunkColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;
import com.hypixel.hytale.server.core.util.BsonUtil;

import java.nio.ByteBuffer;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

import org.bson.BsonDocument;

public abstract class BufferChunkLoader implements IChunkLoader {
    @Nonnull
    private final Store<ChunkStore> store;

    public BufferChunkLoader(@Nonnull Store<ChunkStore> store) {
        this.store = Objects.requireNonNull(store);
    }

    @Nonnull
    public Store<ChunkStore> getStore() {
        return this.store;
    }

    public abstract CompletableFuture<ByteBuffer> loadBuffer(int x, int z);

    @Override
    @Nonnull
    public CompletableFuture<Holder<ChunkStore>> loadHolder(int chunkX, int chunkZ) {
        // thenApplyAsync with no executor argument runs the decoding on the future's default async
        // executor, not on the thread that completed loadBuffer.
        return this.loadBuffer(chunkX, chunkZ).thenApplyAsync(buf -> {
            // A null buffer means nothing is stored for this column, so the future completes with
            // null rather than failing.
            if (buf == null) {
                return null;
            }
            BsonDocument bsonDocument = BsonUtil.readFromBuffer(buf);
            Holder<ChunkStore> holder = ChunkStore.REGISTRY.deserialize(bsonDocument);
            WorldChunk worldChunkComponent = holder.getComponent(WorldChunk.getComponentType());
            assert (worldChunkComponent != null);
            ChunkColumn columnSection = holder.getComponent(ChunkColumn.getComponentType());
            if (columnSection != null && columnSection.getSectionHolders() != null) {
                Holder<ChunkStore>[] sections = columnSection.getSectionHolders();
                // The array index becomes the section's Y coordinate, so slot 2 gets a
                // ChunkSection at chunkY 2; empty slots are skipped.
                for (int i = 0; i < sections.length; ++i) {
                    Holder<ChunkStore> sectionHolder = sections[i];
                    if (sectionHolder == null) continue;
                    sectionHolder.putComponent(ChunkSection.getComponentType(), new ChunkSection(null, chunkX, i, chunkZ, false));
                }
            }
            // The requested coordinates are passed here, not coordinates read from the document.
            worldChunkComponent.load(chunkX, chunkZ);
            return holder;
        });
    }
}
