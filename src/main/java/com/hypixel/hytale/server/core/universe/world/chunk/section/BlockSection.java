/*
 * Stores the block id, rotation index and filler of each block of a section in three flat arrays,
 * each created only when its first non-zero value is written. Reads of an absent array return 0.
 * columnOccupancy turns block ids into per-column collision and opacity bitmasks through a
 * caller-supplied classifier. The lighting state is skyLitStamp, which is saved and cloned, and
 * localLightValid, which every write clears. A nested system sends a copy of the block ids to
 * players when the section is loaded for them.
 */
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.packets.world.SetSectionBlocks;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.IntUnaryOperator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The blocks of one 32x32x32 section: block id, rotation index and filler (offset to the origin block of a
 * multi-block) per block, indexed by {@link ChunkUtil#indexBlock}. An all-air section keeps no arrays. It also keeps
 * the light state the lighting queue reads: whether it was ever lit and the sky stamp of its last lighting.
 */
public class BlockSection implements Component<ChunkStore> {
   /**
    * 32768 blocks, so every block index fits in a short.
    */
   public static final int VOLUME = 32 * 32 * 32;
   /**
    * localLightValid has no key here, so a decoded section always starts with it false.
    */
   @Nonnull
   public static final BuilderCodec<BlockSection> CODEC = BuilderCodec.builder(BlockSection.class, BlockSection::new)
      .append(new KeyedCodec<>("Blocks", Codec.INT_ARRAY), (o, v) -> o.blocks = v, o -> o.blocks)
      .add()
      .append(new KeyedCodec<>("Rotations", Codec.BYTE_ARRAY), (o, v) -> o.rotations = v, o -> o.rotations)
      .add()
      .append(new KeyedCodec<>("Fillers", Codec.INT_ARRAY), (o, v) -> o.fillers = v, o -> o.fillers)
      .add()
      .append(new KeyedCodec<>("SkyLitStamp", Codec.LONG), (o, v) -> o.skyLitStamp = v, o -> o.skyLitStamp)
      .add()
      .build();
   /**
    * Null means every block is air; once created, the array stays even if all entries later return
    * to 0.
    */
   @Nullable
   private int[] blocks;
   @Nullable
   private byte[] rotations;
   @Nullable
   private int[] fillers;
   private long skyLitStamp;
   /**
    * Cleared by every set; it is neither saved nor copied by clone.
    */
   private boolean localLightValid;

   public BlockSection() {
   }

   /**
    * Takes the arrays as they are (null for all zero), each of {@link #VOLUME} entries.
    */
   public BlockSection(@Nullable int[] blocks, @Nullable byte[] rotations, @Nullable int[] fillers) {
      this.blocks = blocks;
      this.rotations = rotations;
      this.fillers = fillers;
   }

   @Nonnull
   public static ComponentType<ChunkStore, BlockSection> getComponentType() {
      return ChunkStore.BLOCK_SECTION;
   }

   /**
    * World or local coordinates: only the position inside the section counts.
    */
   public int get(int x, int y, int z) {
      return this.get(ChunkUtil.indexBlock(x, y, z));
   }

   public int get(int index) {
      return this.blocks == null ? 0 : this.blocks[index];
   }

   public int getRotationIndex(int x, int y, int z) {
      return this.rotations == null ? 0 : this.rotations[ChunkUtil.indexBlock(x, y, z)];
   }

   public int getFiller(int x, int y, int z) {
      return this.getFiller(ChunkUtil.indexBlock(x, y, z));
   }

   public int getFiller(int index) {
      return this.fillers == null ? 0 : this.fillers[index];
   }

   /**
    * Sets the block id, rotation index and filler at the position; an array is made when it first gets a non-zero
    * value. The section's own light becomes stale.
    */
   public void set(int x, int y, int z, int blockId, int rotationIndex, int filler) {
      int index = ChunkUtil.indexBlock(x, y, z);
      // Writing 0 into an absent array does nothing, since 0 is already what get returns; this
      // keeps all-air sections array-free.
      if (this.blocks != null || blockId != 0) {
         this.blocks = this.blocks == null ? new int[VOLUME] : this.blocks;
         this.blocks[index] = blockId;
      }

      if (this.rotations != null || rotationIndex != 0) {
         this.rotations = this.rotations == null ? new byte[VOLUME] : this.rotations;
         // Only the low eight bits of the rotation index are kept.
         this.rotations[index] = (byte)rotationIndex;
      }

      if (this.fillers != null || filler != 0) {
         this.fillers = this.fillers == null ? new int[VOLUME] : this.fillers;
         this.fillers[index] = filler;
      }

      this.invalidateLocalLight();
   }

   /**
    * True when every block is air (id 0).
    */
   public boolean isSolidAir() {
      // Scans every entry because an allocated array may still hold only zeros.
      if (this.blocks != null) {
         for (int block : this.blocks) {
            if (block != 0) {
               return false;
            }
         }
      }

      return true;
   }

   /**
    * Per column ({@link ChunkUtil#indexColumn}), one bit per local y: which blocks collide (class bit 1) and which
    * are opaque (class bit 2), as {@code blockClass} classifies each block id.
    */
   public void columnOccupancy(@Nonnull IntUnaryOperator blockClass, @Nonnull int[] collision, @Nonnull int[] opacity) {
      // Classified once and used for every block when the section has no block array.
      int airClass = blockClass.applyAsInt(0);

      for (int column = 0; column < 1024; column++) {
         int collides = 0;
         int opaque = 0;

         for (int y = 0; y < 32; y++) {
            // The block at local y in a column sits at y * 1024 + column; y = 3, column = 40 gives
            // 3112.
            int bits = this.blocks == null ? airClass : blockClass.applyAsInt(this.blocks[y << 10 | column]);
            // Bit 0 of the class goes to bit y of the collision mask and bit 1 to the opacity
            // mask; class 3 at y = 5 sets bit 5 in both. y = 31 uses the sign bit.
            collides |= (bits & 1) << y;
            opaque |= (bits >> 1 & 1) << y;
         }

         collision[column] = collides;
         opacity[column] = opaque;
      }
   }

   /**
    * 0 when no lighting was recorded.
    */
   public long getSkyLitStamp() {
      return this.skyLitStamp;
   }

   public boolean hasNeverBeenLit() {
      // A stamp of 0 is what marks the section as never lit.
      return this.skyLitStamp == 0L;
   }

   /**
    * Marks the section's own light as stale; the lighting queue recomputes it.
    */
   public void invalidateLocalLight() {
      this.localLightValid = false;
   }

   @Nonnull
   @Override
   public BlockSection clone() {
      // Each array is deep-copied, so writes to the copy never reach this section; localLightValid
      // is not copied and starts false.
      BlockSection copy = new BlockSection(
         this.blocks == null ? null : this.blocks.clone(), this.rotations == null ? null : this.rotations.clone(), this.fillers == null ? null : this.fillers.clone()
      );
      copy.skyLitStamp = this.skyLitStamp;
      return copy;
   }

   /**
    * Sends a section's blocks ({@link SetSectionBlocks}) when it is sent to a player; other section packet systems
    * order themselves after it.
    */
   public static class LoadBlockSectionPacketSystem extends ChunkStore.LoadFuturePacketDataQuerySystem {
      @Nonnull
      @Override
      public Query<ChunkStore> getQuery() {
         // Only entities that have both a block section and a chunk section are sent.
         return Query.and(BlockSection.getComponentType(), ChunkSection.getComponentType());
      }

      @Override
      public void fetch(
         int index,
         @Nonnull ArchetypeChunk<ChunkStore> archetypeChunk,
         @Nonnull Store<ChunkStore> store,
         @Nonnull CommandBuffer<ChunkStore> commandBuffer,
         @Nonnull PlayerRef player,
         @Nonnull List<CompletableFuture<ToClientPacket>> results
      ) {
         // The array is read directly, so a null array becomes an empty array in the packet below.
         int[] blocks = archetypeChunk.getComponent(index, BlockSection.getComponentType()).blocks;
         ChunkSection section = archetypeChunk.getComponent(index, ChunkSection.getComponentType());
         Ref<ChunkStore> parentRef = archetypeChunk.getParent();
         // Network id 0 is sent when the section has no parent or the parent has no grid.
         ChunkGrid grid = parentRef != null ? commandBuffer.getComponent(parentRef, ChunkGrid.getComponentType()) : null;
         results.add(
            CompletableFuture.completedFuture(
               new SetSectionBlocks(grid != null ? grid.getNetworkId() : 0, section.getX(), section.getY(), section.getZ(), blocks == null ? new int[0] : blocks.clone())
            )
         );
      }
   }
}
