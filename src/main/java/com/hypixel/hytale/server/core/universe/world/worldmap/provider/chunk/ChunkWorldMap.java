/*
 * Renders map images from the heightmaps of loaded chunks. generate runs off the calling thread,
 * looks up each requested chunk in the chunk store and, when the chunk has a HeightmapColumn,
 * samples its heights onto a pixel grid of the requested size. The returned WorldMap holds one
 * MapImage per rendered chunk, keyed by chunk index. Chunks that are missing get no entry, and the
 * caller sees that as no image.
 */
package com.hypixel.hytale.server.core.universe.world.worldmap.provider.chunk;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.protocol.packets.worldmap.MapImage;
import com.hypixel.hytale.protocol.packets.worldmap.MapMarker;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn;
import com.hypixel.hytale.server.core.universe.world.map.WorldMap;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.worldmap.IWorldMap;
import com.hypixel.hytale.server.core.universe.world.worldmap.WorldMapSettings;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import javax.annotation.Nonnull;

/**
 * Draws the map from the loaded chunks: each pixel is the grey of its column's height (black for no top). Chunks not
 * loaded are left out.
 */
public class ChunkWorldMap implements IWorldMap {
   @Nonnull
   private final WorldMapSettings settings;

   public ChunkWorldMap(@Nonnull WorldMapSettings settings) {
      this.settings = settings;
   }

   @Override
   public WorldMapSettings getWorldMapSettings() {
      return this.settings;
   }

   @Override
   public CompletableFuture<WorldMap> generate(World world, int imageWidth, int imageHeight, LongSet chunkIndices) {
      // supplyAsync runs on the common fork-join pool, which is why the component reads below use
      // getComponentConcurrent.
      return CompletableFuture.supplyAsync(() -> {
         WorldMap map = new WorldMap();
         ChunkStore chunkStore = world.getChunkStore();
         for (long index : chunkIndices) {
            Ref<ChunkStore> column = chunkStore.getChunkReference(index);
            // A chunk that is not loaded gives a null reference, and a chunk without a heightmap
            // gives null; both are skipped.
            HeightmapColumn heightmap = column == null ? null : chunkStore.getStore().getComponentConcurrent(column, HeightmapColumn.getComponentType());
            if (heightmap != null) {
               int[] data = new int[imageWidth * imageHeight];
               for (int py = 0; py < imageHeight; py++) {
                  for (int px = 0; px < imageWidth; px++) {
                     // Maps each pixel onto one of 32 block columns: with a width of 64, pixels 0
                     // and 1 both read column 0 and pixel 63 reads column 31 (63 * 32 / 64).
                     int top = heightmap.getHeight(px * 32 / imageWidth, py * 32 / imageHeight);
                     // Heights are clamped into one byte, so anything above 255 is white and
                     // anything below 0 is black.
                     int grey = top == HeightmapColumn.NO_HEIGHT ? 0 : Math.clamp(top, 0, 255);
                     // Packs an opaque ARGB grey: height 100 gives 0xFF646464.
                     data[py * imageWidth + px] = 0xFF000000 | grey << 16 | grey << 8 | grey;
                  }
               }

               map.getChunks().put(index, new MapImage(imageWidth, imageHeight, data));
            }
         }

         return map;
      });
   }

   /**
    * The chunk map has no points of interest.
    */
   @Override
   public CompletableFuture<Map<String, MapMarker>> generatePointsOfInterest(World world) {
      return CompletableFuture.completedFuture(Map.of());
   }
}
