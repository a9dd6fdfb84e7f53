/*
 * A chunk-store component that keeps one byte per block of a section and is serialized by CODEC
 * under the key Support. get reads a block's byte at the index ChunkUtil.indexBlock gives, and
 * clone makes a copy whose array is independent of the original.
 */
package com.hypixel.hytale.server.core.blocktype.component;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.modules.block.BlockModule;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The support value of each block of one section (how firmly it is held up), indexed by {@link ChunkUtil#indexBlock};
 * a section without values keeps no array and reads 0 everywhere.
 */
public class BlockPhysics implements Component<ChunkStore> {
   /**
    * The setter stores the decoded array itself and the getter hands out the field, so the codec
    * writes back exactly the bytes the component holds.
    */
   @Nonnull
   public static final BuilderCodec<BlockPhysics> CODEC = BuilderCodec.builder(BlockPhysics.class, BlockPhysics::new)
      .append(new KeyedCodec<>("Support", Codec.BYTE_ARRAY), (o, v) -> o.support = v, o -> o.support)
      .add()
      .build();
   @Nullable
   private byte[] support;

   @Nonnull
   public static ComponentType<ChunkStore, BlockPhysics> getComponentType() {
      return BlockModule.get().getBlockPhysicsComponentType();
   }

   public int get(int x, int y, int z) {
      // x, y and z must lie within the section so that the index fits the array. Values are signed
      // bytes, so a stored 0xC8 reads as -56.
      return this.support == null ? 0 : this.support[ChunkUtil.indexBlock(x, y, z)];
   }

   @Nonnull
   @Override
   public BlockPhysics clone() {
      BlockPhysics copy = new BlockPhysics();
      // Cloning the array keeps a write to one copy from showing in the other; a null array stays
      // null.
      copy.support = this.support == null ? null : this.support.clone();
      return copy;
   }
}
