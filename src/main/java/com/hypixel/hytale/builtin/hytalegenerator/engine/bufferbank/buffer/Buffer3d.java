/*
 * Caches containers keyed by 3D container-grid position, but allocates, tracks and evicts them
 * only as whole vertical columns of 40 containers with y from 0 to 39. The eviction deque holds
 * one y=0 entry per column, and a column is safe from eviction while its XZ position lies inside
 * an open access. Every Buffer3dAccess is widened to that full height, so openAccess always loads
 * complete columns through ensureContainerColumnExists. Close unregisters an access so its columns
 * become evictable. Stage indices on containers record population through isPopulated and
 * markPopulated.
 */
package com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.buffer;

import com.hypixel.hytale.builtin.hytalegenerator.GridUtils;
import com.hypixel.hytale.builtin.hytalegenerator.bounds.Bounds3i;
import com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.Access;
import com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.BufferBank;
import com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.buffertype.BufferSignature;
import com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.containers.Container;
import com.hypixel.hytale.builtin.hytalegenerator.engine.performanceinstruments.MemInstrument;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.checkerframework.checker.nullness.compatqual.NonNullDecl;
import org.joml.Vector3i;

public class Buffer3d extends Buffer {

   @Nonnull
   private final BufferSignature<?> bufferSignature;
   @Nonnull
   private final Map<Vector3i, Container> containers;
   @Nonnull
   private final Deque<Vector3i> oldestColumnEntryDeque_containerGrid;
   private final int capacity;
   @Nonnull
   private final List<Buffer3dAccess> accessors;

   public Buffer3d(@Nonnull BufferSignature bufferSignature, int capacity) {
      this.bufferSignature = bufferSignature;
      this.containers = new HashMap<>();
      this.oldestColumnEntryDeque_containerGrid = new ArrayDeque<>();
      this.capacity = Math.max(capacity, 0);
      this.accessors = new ArrayList<>();
   }

   @Nonnull
   @Override
   public BufferSignature getBufferType() {
      return this.bufferSignature;
   }

   @Nonnull
   @Override
   public Buffer3dAccess openAccess(@Nonnull Bounds3i bounds_containerGrid) {
      Buffer3dAccess access = new Buffer3dAccess(this, bounds_containerGrid);
      this.accessors.add(access);
      access.loadGrid();
      return access;
   }

   @Override
   public void closeAllAccesses() {
      for (int i = this.accessors.size() - 1; i >= 0; i--) {
         Buffer3dAccess access = this.accessors.get(i);
         access.close();
      }
   }

   @NonNullDecl
   @Override
   public BufferBank.MemoryReport.Entry getMemoryReport() {
      return new BufferBank.MemoryReport.ContainerizedEntry(this.getMemoryUsage(), this.bufferSignature, this.containers.size());
   }

   /**
    * Checks only the y=0 key and assumes the other 39 exist when it is present. That holds because
    * columns are always created and removed together. The method fills dest bottom to top, so
    * dest[i] is the container at y=i.
    */
   private void ensureContainerColumnExists(@Nonnull Vector3i position_containerGrid, @Nonnull Container[] dest) {
      assert position_containerGrid.y == 0;
      assert dest.length == 40;

      Container container = this.containers.get(position_containerGrid);
      if (container == null) {
         this.createContainerColumn(position_containerGrid, dest);
      } else {
         // Lookups use a separate vector so the caller's position is not changed while the column
         // is walked.
         Vector3i positionClone_containerGrid = new Vector3i(position_containerGrid);

         for (int i = 0; i < dest.length; i++) {
            positionClone_containerGrid.y = i + 0;
            dest[i] = this.containers.get(positionClone_containerGrid);
            assert dest[i] != null;
         }
      }
   }

   private void createContainerColumn(@Nonnull Vector3i position_containerGrid, @Nonnull Container[] dest) {
      assert !this.containers.containsKey(position_containerGrid);
      assert dest.length == 40;

      // Evicts before adding, passing 40 so the trim accounts for the column about to be added.
      this.tryTrimSurplus(40);
      int i = 0;

      for (int y = 0; y < 40; y++) {
         // Each container gets its own key object, because a shared mutable key would change
         // entries already stored in the HashMap.
         Vector3i finalPosition_containerGrid = new Vector3i(position_containerGrid.x, y, position_containerGrid.z);
         Container container = this.bufferSignature.containerSupplier.get();

         assert this.bufferSignature.isValid(container);

         dest[i] = container;
         this.containers.put(finalPosition_containerGrid, dest[i]);
         i++;
      }

      Vector3i tilePosition_containerGrid = new Vector3i(position_containerGrid.x, 0, position_containerGrid.z);
      // Only the y=0 position goes into the deque, so each column is one eviction unit.
      this.oldestColumnEntryDeque_containerGrid.addLast(tilePosition_containerGrid);
   }

   private void tryTrimSurplus(int extraRoom) {
      // Example: capacity 400, 481 containers and extraRoom 40 give a surplus of 41, so 41/40+1 =
      // 2 columns are evicted. A surplus of exactly 40 also gives 2 columns, and any surplus of 1
      // to 39 gives 1.
      int surplusCount = Math.max(0, this.containers.size() - this.capacity - extraRoom);
      int surplusColumnsCount = surplusCount == 0 ? 0 : surplusCount / 40 + 1;

      // stops early once no more columns can be evicted
      for (int i = 0; i < surplusColumnsCount && this.destroyOldestContainerColumn(); i++) {
      }
   }

   /**
    * Same single-rotation scheme as the 2D buffer. Columns held by an access move to the back, and
    * the first free column is removed. The method returns false after a full pass with no free
    * column.
    */
   private boolean destroyOldestContainerColumn() {
      assert !this.oldestColumnEntryDeque_containerGrid.isEmpty();

      for (int i = 0; i < this.oldestColumnEntryDeque_containerGrid.size(); i++) {
         Vector3i oldest_containerGrid = this.oldestColumnEntryDeque_containerGrid.removeFirst();
         if (!this.isContainerColumnInAccess(oldest_containerGrid)) {
            this.removeContainerColumn(oldest_containerGrid);
            return true;
         }

         this.oldestColumnEntryDeque_containerGrid.addLast(oldest_containerGrid);
      }

      return false;
   }

   private void removeContainerColumn(@Nonnull Vector3i position_containerGrid) {
      assert position_containerGrid.y == 0;

      // Reusing one mutable vector for the removals is fine, because HashMap.remove only looks the
      // key up and does not store it.
      Vector3i removalPosition_containerGrid = new Vector3i(position_containerGrid);

      for (int y = 0; y < 40; y++) {
         removalPosition_containerGrid.y = y;
         this.containers.remove(removalPosition_containerGrid);
      }
   }

   /**
    * Testing just the y=0 position is enough because every access's bounds run from y 0 to 40.
    */
   private boolean isContainerColumnInAccess(@Nonnull Vector3i position_containerGrid) {
      assert position_containerGrid.y == 0;

      for (Buffer3dAccess access : this.accessors) {
         if (access.bounds_containerGrid.contains(position_containerGrid)) {
            return true;
         }
      }

      return false;
   }

   @Nonnull
   @Override
   public MemInstrument.Report getMemoryUsage() {
      long size_bytes = 68L;
      size_bytes += 28L * this.containers.size();
      size_bytes += 4L * this.containers.size();
      size_bytes += 32L * this.containers.size();

      for (Container container : this.containers.values()) {
         size_bytes += container.getMemoryUsage().size_bytes();
      }

      size_bytes += 8L * this.accessors.size();

      for (Buffer3dAccess access : this.accessors) {
         size_bytes += access.getMemoryUsage().size_bytes();
      }

      return new MemInstrument.Report(size_bytes);
   }

   public static class Buffer3dAccess extends Access {

      @Nonnull
      private final Buffer3d buffer3d;
      @Nonnull
      private final Bounds3i bounds_containerGrid;
      @Nonnull
      private final Container[] containers;
      private boolean isClosed;

      /**
       * Whatever Y range is requested, the access covers the full column height. For example,
       * bounds 2 by 3 in X and Z hold 2*40*3 = 240 slots.
       */
      Buffer3dAccess(@Nonnull Buffer3d buffer3d, @Nonnull Bounds3i bounds_containerGrid) {
         assert bounds_containerGrid.isCorrect();

         this.buffer3d = buffer3d;
         this.bounds_containerGrid = bounds_containerGrid.clone();
         this.bounds_containerGrid.min.y = 0;
         this.bounds_containerGrid.max.y = 40;
         Vector3i boundsSize_containerGrid = this.bounds_containerGrid.getSize();
         int containerCount = boundsSize_containerGrid.x * boundsSize_containerGrid.y * boundsSize_containerGrid.z;
         this.containers = new Container[containerCount];
         this.isClosed = false;
      }

      @Nonnull
      public Container getContainer(int x_containerGrid, int y_containerGrid, int z_containerGrid) {
         assert !this.isClosed;
         assert this.bounds_containerGrid.contains(x_containerGrid, y_containerGrid, z_containerGrid);

         int index = GridUtils.toYxzIndex_fromPosition(x_containerGrid, y_containerGrid, z_containerGrid, this.bounds_containerGrid);
         return this.containers[index];
      }

      @Nonnull
      public Container getContainer(@Nonnull Vector3i position_containerGrid) {
         assert !this.isClosed;
         assert this.bounds_containerGrid.contains(position_containerGrid);

         int index = GridUtils.toYxzIndex_fromPosition(position_containerGrid, this.bounds_containerGrid);
         return this.containers[index];
      }

      /**
       * Zero-volume bounds count as not populated. All three axes are walked, and every container
       * must hold exactly the given stage for a result of true. The bounds must lie inside this
       * access, which only assertions check.
       */
      @Override
      public boolean isPopulated(int stageIndex, @NonNullDecl Bounds3i bounds_containerGrid) {
         if (bounds_containerGrid.isZeroVolume()) {
            return false;
         } else {
            for (int x = bounds_containerGrid.min.x; x < bounds_containerGrid.max.x; x++) {
               for (int y = bounds_containerGrid.min.y; y < bounds_containerGrid.max.y; y++) {
                  for (int z = bounds_containerGrid.min.z; z < bounds_containerGrid.max.z; z++) {
                     Container container = this.getContainer(x, y, z);
                     if (container.getStageIndex() != stageIndex) {
                        return false;
                     }
                  }
               }
            }

            return true;
         }
      }

      @Override
      public void markPopulated(int stageIndex, @NonNullDecl Bounds3i bounds_containerGrid) {
         for (int x = bounds_containerGrid.min.x; x < bounds_containerGrid.max.x; x++) {
            for (int y = bounds_containerGrid.min.y; y < bounds_containerGrid.max.y; y++) {
               for (int z = bounds_containerGrid.min.z; z < bounds_containerGrid.max.z; z++) {
                  Container container = this.getContainer(x, y, z);
                  container.setStageIndex(stageIndex);
               }
            }
         }
      }

      @Nonnull
      public Bounds3i getBounds_voxelGrid() {
         Bounds3i bounds_voxelGrid = new Bounds3i();
         GridUtils.toVoxelGrid_fromContainerGrid(this.bounds_containerGrid, bounds_voxelGrid);
         return bounds_voxelGrid;
      }

      public void close() {
         // Once removed, this access no longer protects its columns from eviction. Nulling the
         // array drops its references, and getContainer asserts against further use.
         this.buffer3d.accessors.remove(this);
         this.isClosed = true;
         Arrays.fill(this.containers, null);
      }

      @Nonnull
      @Override
      public MemInstrument.Report getMemoryUsage() {
         long size_bytes = 8L + this.bounds_containerGrid.getMemoryUsage().size_bytes();
         return new MemInstrument.Report(size_bytes);
      }

      private void loadGrid() {
         assert !this.isClosed;
         assert this.bounds_containerGrid.min.y == 0 && this.bounds_containerGrid.max.y == 40;

         // Walks Z then X, one column at a time. The 40-slot output array is reused for each
         // column and copied into the flat array by GridUtils index.
         Vector3i position_containerGrid = new Vector3i(this.bounds_containerGrid.min);
         position_containerGrid.y = 0;
         Container[] containerOutput = new Container[40];

         for (position_containerGrid.z = this.bounds_containerGrid.min.z;
            position_containerGrid.z < this.bounds_containerGrid.max.z;
            position_containerGrid.z++
         ) {
            for (
               position_containerGrid.x = this.bounds_containerGrid.min.x;
               position_containerGrid.x < this.bounds_containerGrid.max.x;
               position_containerGrid.x++
            ) {
               // The inner loop below leaves y at 40, so it is reset to 0 here.
               // ensureContainerColumnExists asserts that the position passed in has y 0.
               position_containerGrid.y = 0;
               this.buffer3d.ensureContainerColumnExists(position_containerGrid, containerOutput);
               int i = 0;

               // i and y advance together, so containerOutput[i] is the container at height y.
               for (position_containerGrid.y = 0; position_containerGrid.y < 40; i++, position_containerGrid.y++) {
                  int index = GridUtils.toYxzIndex_fromPosition(position_containerGrid, this.bounds_containerGrid);
                  this.containers[index] = containerOutput[i];
               }
            }
         }
      }
   }
}
