/*
 * Declares the heightmap contract shared by both storage layouts, plus a CODEC that picks the
 * implementation from the "Type" key, either "Legacy" or "Tree". forLoader and typeForLoader use
 * the same test, so a heightmap built for a loader always matches the class expected for that
 * loader.
 */
package com.hypixel.hytale.server.core.universe.world.chunk.heightmap;

import com.hypixel.hytale.codec.lookup.BuilderCodecMapCodec;
import com.hypixel.hytale.server.core.universe.world.storage.IChunkLoader;

import java.util.BitSet;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The top of each of the 1024 columns of a chunk column ({@link HeightmapColumn#NO_HEIGHT} for none). Cubic storage
 * keeps a {@link TreeHeightmap}, column storage a {@link LegacyHeightmap}.
 */
public sealed interface IHeightmap permits TreeHeightmap, LegacyHeightmap {
   @Nonnull
   BuilderCodecMapCodec<IHeightmap> CODEC = new BuilderCodecMapCodec<IHeightmap>("Type")
      .register("Legacy", LegacyHeightmap.class, LegacyHeightmap.CODEC)
      .register("Tree", TreeHeightmap.class, TreeHeightmap.CODEC);

   /**
    * A new, empty heightmap of the kind the loader keeps.
    */
   @Nonnull
   static IHeightmap forLoader(@Nullable IChunkLoader loader) {
      // A null loader is not an instance of Cubic, so it gets a LegacyHeightmap.
      return loader instanceof IChunkLoader.Cubic ? new TreeHeightmap() : new LegacyHeightmap();
   }

   @Nonnull
   static Class<? extends IHeightmap> typeForLoader(@Nullable IChunkLoader loader) {
      return loader instanceof IChunkLoader.Cubic ? TreeHeightmap.class : LegacyHeightmap.class;
   }

   int getHeight(int x, int z);

   /**
    * Takes over every column top of {@code other}.
    */
   void importFrom(@Nonnull IHeightmap other);

   /**
    * The tops, z-major (index z * 32 + x).
    */
   int[] serializeToInts();

   /**
    * The columns whose top changed since the last call; the set is the caller's until the next call.
    */
   BitSet getAndClearChangedColumns();
}
