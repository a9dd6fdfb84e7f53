package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.chunk.palette.ShortBytePalette;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.lang.foreign.MemorySegment;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Column-wide block data: the heights old saves kept here (taken once by the heightmap migration), and whether the
 * column packet sent to players must be rebuilt.
 */
public class BlockChunk implements Component<ChunkStore> {
   @Nonnull
   public static final BuilderCodec<BlockChunk> CODEC = BuilderCodec.builder(BlockChunk.class, BlockChunk::new)
      .append(new KeyedCodec<>("Height", Codec.BYTE_ARRAY), (o, v) -> {
         ShortBytePalette height = new ShortBytePalette(Short.MIN_VALUE);
         height.deserialize(MemorySegment.ofArray(v), 0L);
         o.legacyHeightmap = height;
      }, o -> o.legacyHeightmap == null ? null : o.legacyHeightmap.serialize())
      .add()
      .build();
   @Nullable
   private ShortBytePalette legacyHeightmap;
   private volatile boolean columnPacketValid;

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
      this.legacyHeightmap = null;
      return taken;
   }

   public void invalidateColumnPacket() {
      this.columnPacketValid = false;
   }

   @Nonnull
   @Override
   public BlockChunk clone() {
      BlockChunk copy = new BlockChunk();
      if (this.legacyHeightmap != null) {
         copy.legacyHeightmap = new ShortBytePalette(Short.MIN_VALUE);
         copy.legacyHeightmap.copyFrom(this.legacyHeightmap);
      }

      return copy;
   }
}
