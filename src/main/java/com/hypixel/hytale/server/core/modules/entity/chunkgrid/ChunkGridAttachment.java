/*
 * Entity component that links an entity to a chunk-grid entity in the chunk store. It holds a
 * reference to that grid entity and its own copy of a pivot point. getChunkGrid resolves the
 * reference on each call. A one-shot network flag starts set, so the first consumeNetworkOutdated
 * call returns true and every later call returns false.
 */
package com.hypixel.hytale.server.core.modules.entity.chunkgrid;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkGrid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;
import org.joml.Vector3dc;

public class ChunkGridAttachment implements Component<EntityStore> {
   @Nonnull
   private final Ref<ChunkStore> chunkGridReference;
   @Nonnull
   private final Vector3d pivotPoint;
   private boolean isNetworkOutdated = true;

   private ChunkGridAttachment(@Nonnull Ref<ChunkStore> chunkGridReference, @Nonnull Vector3dc pivotPoint) {
      this.chunkGridReference = chunkGridReference;
      // Copying the pivot means later changes to the caller's vector do not move this attachment.
      this.pivotPoint = new Vector3d(pivotPoint);
   }

   @Nonnull
   public Ref<ChunkStore> getChunkGridReference() {
      return this.chunkGridReference;
   }

   @Nonnull
   public Vector3dc getPivotPoint() {
      return this.pivotPoint;
   }

   @Nullable
   public ChunkGrid getChunkGrid() {
      if (!this.chunkGridReference.isValid()) {
         return null;
      } else {
         ChunkGrid chunkGrid = this.chunkGridReference
            .getStore()
            .getComponent(this.chunkGridReference, ChunkGrid.getComponentType());
         // A grid without bounds is treated like a missing one, so callers get null in both cases
         // and cannot tell them apart.
         return chunkGrid != null && chunkGrid.getBounds() != null ? chunkGrid : null;
      }
   }

   public boolean consumeNetworkOutdated() {
      boolean outdated = this.isNetworkOutdated;
      this.isNetworkOutdated = false;
      return outdated;
   }

   @Nonnull
   @Override
   public Component<EntityStore> clone() {
      // The clone shares the grid reference but gets its own pivot copy through the constructor.
      // Its network flag starts set again whatever this instance's flag holds.
      return new ChunkGridAttachment(this.chunkGridReference, this.pivotPoint);
   }

   @Deprecated(
      forRemoval = true
   )
   public static ChunkGridAttachment dev_createChunkGridAttachment(
      @Nonnull Ref<ChunkStore> chunkGridReference, @Nonnull Vector3dc pivotPoint
   ) {
      return new ChunkGridAttachment(chunkGridReference, pivotPoint);
   }

   public static ComponentType<EntityStore, ChunkGridAttachment> getComponentType() {
      return EntityModule.get().getChunkGridAttachmentComponentType();
   }
}
