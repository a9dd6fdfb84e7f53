/*
 * A per-column chunk-store component with two independent pieces of state. The legacy height
 * palette is decoded from the Height byte array, re-encoded on save while present, and removed by
 * takeLegacyHeightmap so the migration sees it once. The column packet is a volatile cache, filled
 * lazily from a HeightmapColumn and dropped by invalidateColumnPacket.
 */
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.protocol.packets.world.SetChunkHeightmap;
import com.hypixel.hytale.server.core.universe.world.chunk.heightmap.HeightmapColumn;
import com.hypixel.hytale.server.core.universe.world.chunk.palette.ShortBytePalette;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.lang.foreign.MemorySegment;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Column-wide block data: the heights old saves kept here (taken once by the heightmap migration), and the column
 * packet sent to players, built once until the heights change.
 */
public class BlockChunk implements Component<ChunkStore> {
   @Nonnull
   public static final BuilderCodec<BlockChunk> CODEC = BuilderCodec.builder(BlockChunk.class, BlockChunk::new)
      .append(new KeyedCodec<>("Height", Codec.BYTE_ARRAY), (o, v) -> {
         // Constructed with Short.MIN_VALUE, as clone does, so a copy's palette is built the same
         // way as a decoded one.
         ShortBytePalette height = new ShortBytePalette(Short.MIN_VALUE);
         height.deserialize(MemorySegment.ofArray(v), 0L);
         o.legacyHeightmap = height;
      }, o -> o.legacyHeightmap == null ? null : o.legacyHeightmap.serialize())
      .add()
      .build();
   @Nullable
   private ShortBytePalette legacyHeightmap;
   @Nullable
   private volatile SetChunkHeightmap columnPacket;

   @Nonnull
   public static ComponentType<ChunkStore, BlockChunk> getComponentType() {
      return ChunkStore.BLOCK_CHUNK;
   }

   public boolean hasLegacyHeightmap() {
      return this.legacyHeightmap != null;
   }

   /**
    * Hands the legacy heights over once; null when there are none.
    */
   @Nullable
   public ShortBytePalette takeLegacyHeightmap() {
      ShortBytePalette taken = this.legacyHeightmap;
      // After this, the Height getter in CODEC returns null for this column.
      this.legacyHeightmap = null;
      return taken;
   }

   /**
    * The packet a player gets when the column enters its view: the column's heightmap, kept until
    * {@link #invalidateColumnPacket()}.
    */
   @Nonnull
   public SetChunkHeightmap getColumnPacket(int chunkGridNetworkId, @Nonnull HeightmapColumn heightmap) {
      // Read into a local so the method still returns a non-null packet if invalidateColumnPacket
      // clears the field in between. The id and heightmap arguments are used only when the cache
      // is empty, and later calls return the cached packet regardless of them.
      SetChunkHeightmap packet = this.columnPacket;
      if (packet == null) {
         packet = new SetChunkHeightmap(chunkGridNetworkId, heightmap.getColumnX(), heightmap.getColumnZ(), heightmap.serializeToInts());
         this.columnPacket = packet;
      }

      return packet;
   }

   public void invalidateColumnPacket() {
      this.columnPacket = null;
   }

   @Nonnull
   @Override
   public BlockChunk clone() {
      // Only the legacy palette is copied, deeply through copyFrom; the cached packet stays null,
      // so the copy builds its own on first use.
      BlockChunk copy = new BlockChunk();
      if (this.legacyHeightmap != null) {
         copy.legacyHeightmap = new ShortBytePalette(Short.MIN_VALUE);
         copy.legacyHeightmap.copyFrom(this.legacyHeightmap);
      }

      return copy;
   }
}
