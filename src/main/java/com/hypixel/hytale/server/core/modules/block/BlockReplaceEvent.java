/*
 * Carries one replacement across several blocks by reusing a single event object. Between sends,
 * next moves the current position, while the section, the origin and the replacement holder stay
 * fixed from construction.
 */
package com.hypixel.hytale.server.core.modules.block;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.system.EcsEvent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

/**
 * Sent to each block entity a new block entity replaces: the old one at the origin and those of the fillers its
 * hitbox covers. The origin and the new holder stay fixed; {@link #next} moves the position of the block receiving it.
 */
public class BlockReplaceEvent extends EcsEvent {
   @Nonnull
   private final Ref<ChunkStore> sectionRef;
   private final int originX;
   private final int originY;
   private final int originZ;
   @Nonnull
   private final Holder<ChunkStore> replacement;
   /**
    * The current position is the event's only mutable state. The constructor sets it through next,
    * so it starts at the position passed in, which may differ from the origin.
    */
   private int x;
   private int y;
   private int z;

   public BlockReplaceEvent(
      @Nonnull Ref<ChunkStore> sectionRef, int originX, int originY, int originZ, @Nonnull Holder<ChunkStore> replacement, int x, int y, int z
   ) {
      this.sectionRef = sectionRef;
      this.originX = originX;
      this.originY = originY;
      this.originZ = originZ;
      this.replacement = replacement;
      this.next(x, y, z);
   }

   /**
    * Overwrites all three coordinates together and touches nothing else.
    */
   public void next(int x, int y, int z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   @Nonnull
   public Ref<ChunkStore> getSectionRef() {
      return this.sectionRef;
   }

   public int getX() {
      return this.x;
   }

   public int getY() {
      return this.y;
   }

   public int getZ() {
      return this.z;
   }
}
