/*
 * Carries one block break at a position in a chunk grid, with the block's type, as an ECS event
 * that has no cancel flag; all three values are set once in the constructor and only read
 * afterwards.
 */
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

public class EnvironmentBreakBlockEvent extends EcsEvent {
  @Nonnull
  private final ChunkGrid chunkGrid;
  @Nonnull
  private final Vector3i targetBlock;
  @Nonnull
  private final BlockType blockType;

  public EnvironmentBreakBlockEvent(@Nonnull ChunkGrid chunkGrid, @Nonnull Vector3i targetBlock, @Nonnull BlockType blockType) {
    this.chunkGrid = chunkGrid;
    // The caller's vector is kept as is, not copied, so changes to it show through getTargetBlock.
    this.targetBlock = targetBlock;
    this.blockType = blockType;
  }

  @Nonnull
  public ChunkGrid getChunkGrid() {
    return this.chunkGrid;
  }

  @Nonnull
  public Vector3i getTargetBlock() {
    return this.targetBlock;
  }

  @Nonnull
  public BlockType getBlockType() {
    return this.blockType;
  }
}
