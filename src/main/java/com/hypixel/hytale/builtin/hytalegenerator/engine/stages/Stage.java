/*
 * Defines the contract for a generation stage: it declares its input buffer types (static, and
 * relative with container-grid bounds) and its output types, resolves which input bounds a given
 * container-grid region needs, and then runs against buffer accesses keyed by signature on a given
 * worker.
 */
package com.hypixel.hytale.builtin.hytalegenerator.engine.stages;

import com.hypixel.hytale.builtin.hytalegenerator.GridUtils;
import com.hypixel.hytale.builtin.hytalegenerator.bounds.Bounds3i;
import com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.Access;
import com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.buffertype.BufferSignature;
import com.hypixel.hytale.builtin.hytalegenerator.workerindexer.WorkerIndexer;

import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

public interface Stage {
   void run(@Nonnull Map<BufferSignature, BoundedAccess> accesses, @Nonnull WorkerIndexer.Id workerId);

   /**
    * Given the container-grid region to produce, returns for each input signature the
    * container-grid bounds this stage needs to read.
    */
   @Nonnull
   Map<BufferSignature, Bounds3i> resolveLocalInputTypesAndBounds_containerGrid(
      @Nonnull Bounds3i bounds_containerGrid, @Nonnull Map<BufferSignature, BoundedAccess> accesses
   );

   @Nonnull
   List<BufferSignature> getStaticInputTypes();

   @Nonnull
   Map<BufferSignature, Bounds3i> getRelativeInputTypesAndBounds_containerGrid();

   @Nonnull
   List<BufferSignature> getOutputTypes();

   @Nonnull
   String getName();

   /**
    * Pairs a buffer access with the region it covers, kept in container-grid units.
    */
   public record BoundedAccess(@Nonnull Access access, @Nonnull Bounds3i bounds_containerGrid) {
      @Nonnull
      public Bounds3i bounds_voxelGrid() {
         // A new Bounds3i is built on each call, so callers may modify the result without touching
         // this record's bounds.
         Bounds3i bounds_voxelGrid = new Bounds3i();
         GridUtils.toVoxelGrid_fromContainerGrid(this.bounds_containerGrid, bounds_voxelGrid);
         return bounds_voxelGrid;
      }
   }
}
