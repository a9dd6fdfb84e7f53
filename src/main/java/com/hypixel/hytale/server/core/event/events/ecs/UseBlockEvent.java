/*
 * Describes a block being used through an interaction, split into Pre and Post subclasses that
 * share one abstract base holding the grid, interaction type, interaction context, target position
 * and block type. Only Pre carries a cancelled flag, through ICancellableEcsEvent; Post adds
 * nothing to the base. Every base value is set once in the constructor and has only a getter.
 */
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.component.system.ICancellableEcsEvent;
import com.hypixel.hytale.protocol.InteractionType;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;
import com.hypixel.hytale.server.core.entity.InteractionContext;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;

import javax.annotation.Nonnull;

import org.joml.Vector3i;

public abstract class UseBlockEvent extends EcsEvent {
  @Nonnull
  private final ChunkGrid chunkGrid;
  @Nonnull
  private final InteractionType interactionType;
  @Nonnull
  private final InteractionContext context;
  @Nonnull
  private final Vector3i targetBlock;
  @Nonnull
  private final BlockType blockType;

  public UseBlockEvent(
      @Nonnull ChunkGrid chunkGrid,
      @Nonnull InteractionType interactionType,
      @Nonnull InteractionContext context,
      @Nonnull Vector3i targetBlock,
      @Nonnull BlockType blockType
  ) {
    this.chunkGrid = chunkGrid;
    this.interactionType = interactionType;
    this.context = context;
    // Stores the caller's vector itself, so later changes to it are visible through
    // getTargetBlock.
    this.targetBlock = targetBlock;
    this.blockType = blockType;
  }

  @Nonnull
  public ChunkGrid getChunkGrid() {
    return this.chunkGrid;
  }

  @Nonnull
  public InteractionType getInteractionType() {
    return this.interactionType;
  }

  @Nonnull
  public InteractionContext getContext() {
    return this.context;
  }

  @Nonnull
  public Vector3i getTargetBlock() {
    return this.targetBlock;
  }

  @Nonnull
  public BlockType getBlockType() {
    return this.blockType;
  }

  /**
   * Identical to the base apart from its type, and it has no cancelled flag to set.
   */
  public static final class Post extends UseBlockEvent {
    public Post(
        @Nonnull ChunkGrid chunkGrid,
        @Nonnull InteractionType interactionType,
        @Nonnull InteractionContext context,
        @Nonnull Vector3i targetBlock,
        @Nonnull BlockType blockType
    ) {
      super(chunkGrid, interactionType, context, targetBlock, blockType);
    }
  }

  public static final class Pre extends UseBlockEvent implements ICancellableEcsEvent {
    /**
     * False until setCancelled is called; the flag belongs to this one event instance and is only
     * stored here.
     */
    private boolean cancelled = false;

    public Pre(
        @Nonnull ChunkGrid chunkGrid,
        @Nonnull InteractionType interactionType,
        @Nonnull InteractionContext context,
        @Nonnull Vector3i targetBlock,
        @Nonnull BlockType blockType
    ) {
      super(chunkGrid, interactionType, context, targetBlock, blockType);
    }

    @Override
    public boolean isCancelled() {
      return this.cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
      this.cancelled = cancelled;
    }
  }
}
