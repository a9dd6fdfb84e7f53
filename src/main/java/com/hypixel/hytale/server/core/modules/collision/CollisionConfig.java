/*
 * Mutable settings shared through one collision search. Filters receive this object with blockType
 * rewritten for each block tested, so blockType reflects the last block examined. Collision with
 * damage blocks is on by default.
 */
package com.hypixel.hytale.server.core.modules.collision;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import java.util.function.Predicate;

import javax.annotation.Nullable;

/**
 * What a collision search takes into account, and the block it is looking at: filters read {@link #blockType}.
 */
public class CollisionConfig {
   /** The block type of the block being tested. */
   @Nullable
   public BlockType blockType;
   /** When set, a block only collides if this accepts the config (with {@link #blockType} set to the block's type). */
   @Nullable
   public Predicate<CollisionConfig> extraBlockCollisionFilter;
   /**
    * When false, findCollisions skips every block with the damage material, even a solid one.
    */
   private boolean collideWithDamageBlocks = true;

   public boolean isCollideWithDamageBlocks() {
      return this.collideWithDamageBlocks;
   }

   public void setCollideWithDamageBlocks(boolean collideWithDamageBlocks) {
      this.collideWithDamageBlocks = collideWithDamageBlocks;
   }
}
