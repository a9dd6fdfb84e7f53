/*
 * Describes an attempt to place a block from an optional held item stack, as a cancellable ECS
 * event whose listeners can move the target, change the rotation and choose whether the item is
 * consumed. Grid and item are fixed at construction; target, rotation and the consume flag are the
 * parts that can change.
 */
package com.hypixel.hytale.server.core.event.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;
import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;

import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3i;

public class PlaceBlockEvent extends CancellableEcsEvent {
  @Nonnull
  private final ChunkGrid chunkGrid;
  @Nullable
  private final ItemStack itemInHand;
  @Nonnull
  private final Vector3i targetBlock;
  @Nonnull
  private RotationTuple rotation;
  /**
   * Starts true; only setConsumeItem changes it.
   */
  private boolean consumeItem = true;

  public PlaceBlockEvent(@Nonnull ChunkGrid chunkGrid, @Nullable ItemStack itemInHand, @Nonnull Vector3i targetBlock, @Nonnull RotationTuple rotation) {
    this.chunkGrid = chunkGrid;
    this.itemInHand = itemInHand;
    this.targetBlock = targetBlock;
    this.rotation = rotation;
  }

  @Nonnull
  public ChunkGrid getChunkGrid() {
    return this.chunkGrid;
  }

  @Nullable
  public ItemStack getItemInHand() {
    return this.itemInHand;
  }

  @Nonnull
  public Vector3i getTargetBlock() {
    return this.targetBlock;
  }

  public void setTargetBlock(@Nonnull Vector3i targetBlock) {
    Objects.requireNonNull(targetBlock, "Block can't be null");
    // Copies the coordinates into the vector given to the constructor instead of swapping the
    // reference, so whoever still holds that vector sees the new position.
    this.targetBlock.set(targetBlock);
  }

  @Nonnull
  public RotationTuple getRotation() {
    return this.rotation;
  }

  public void setRotation(@Nonnull RotationTuple rotation) {
    this.rotation = rotation;
  }

  public boolean isConsumeItem() {
    return this.consumeItem;
  }

  public void setConsumeItem(boolean consumeItem) {
    this.consumeItem = consumeItem;
  }
}
