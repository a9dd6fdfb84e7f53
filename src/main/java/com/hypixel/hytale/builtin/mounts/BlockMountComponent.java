/*
 * Holds, in the chunk store, a mounted block's position together with the block type and rotation
 * index expected there. Instances come only from the constructor, because MountPlugin registers
 * this type with a default supplier that throws.
 */
package com.hypixel.hytale.builtin.mounts;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

/**
 * On the block entity of a block that can be mounted (a bed, a seat): where the block is, and the type and rotation
 * index it had when it was mounted.
 */
public class BlockMountComponent implements Component<ChunkStore> {
   @Nonnull
   private final Vector3i blockPos;
   @Nullable
   private final BlockType expectedBlockType;
   private final int expectedRotation;

   public BlockMountComponent(@Nonnull Vector3i blockPos, @Nullable BlockType expectedBlockType, int expectedRotation) {
      // Copies the caller's vector, so later changes to it do not move the stored position.
      this.blockPos = new Vector3i(blockPos);
      this.expectedBlockType = expectedBlockType;
      this.expectedRotation = expectedRotation;
   }

   @Nonnull
   public static ComponentType<ChunkStore, BlockMountComponent> getComponentType() {
      return MountPlugin.getInstance().getBlockMountComponentType();
   }

   @Nonnull
   public Vector3i getBlockPos() {
      // Returns the stored vector itself, so changing it changes this component's position.
      return this.blockPos;
   }

   @Nullable
   public BlockType getExpectedBlockType() {
      return this.expectedBlockType;
   }

   public int getExpectedRotation() {
      return this.expectedRotation;
   }

   @Nonnull
   @Override
   public BlockMountComponent clone() {
      // The constructor copies blockPos again, so a clone never shares a vector with this
      // component.
      return new BlockMountComponent(this.blockPos, this.expectedBlockType, this.expectedRotation);
   }
}
