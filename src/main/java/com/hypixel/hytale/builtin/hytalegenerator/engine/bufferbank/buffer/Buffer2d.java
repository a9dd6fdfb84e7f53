/*
 * Caches containers keyed by XZ container-grid position, creating each on demand from the
 * signature's supplier when an access that covers it is opened. openAccess flattens the 3D bounds
 * onto XZ, registers the access and then fills its flat container array through
 * ensureContainerExists. Creating a container first evicts the oldest containers beyond capacity,
 * but skips any position that lies inside a registered access's bounds. Closing an access
 * unregisters it, so its containers can be evicted again. Callers then record generation stages on
 * the containers through isPopulated and markPopulated.
 */
package com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.buffer;

import com.hypixel.hytale.builtin.hytalegenerator.GridUtils;
import com.hypixel.hytale.builtin.hytalegenerator.bounds.Bounds2i;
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
import org.joml.Vector2i;

public class Buffer2d extends Buffer {

   @Nonnull
   private final BufferSignature<?> bufferSignature;
   @Nonnull
   private final Map<Vector2i, Container> containers;
   @Nonnull
   private final Deque<Vector2i> oldestColumnEntryDeque_containerGrid;
   /**
    * Lower bound on eviction. A negative argument is clamped to 0, which makes every creation try
    * to evict all containers not held by an access.
    */
   private final int capacity;
   @Nonnull
   private final List<Buffer2dAccess> accessors;

   public Buffer2d(@Nonnull BufferSignature bufferSignature, int capacity) {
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
   public Buffer2dAccess openAccess(@Nonnull Bounds3i bounds_containerGrid) {
      Bounds2i bounds2i_containerGrid = GridUtils.createBounds2iXz_fromBounds3i(bounds_containerGrid);
      Buffer2dAccess access = new Buffer2dAccess(this, bounds2i_containerGrid);
      // The access is registered before loadGrid runs, so containers it loads early count as in
      // use and cannot be evicted while its later containers are being created.
      this.accessors.add(access);
      access.loadGrid();
      return access;
   }

   @Override
   public void closeAllAccesses() {
      // Iterates backwards because close() removes the access from this list. Going forwards would
      // skip the element that slides into each freed slot.
      for (int i = this.accessors.size() - 1; i >= 0; i--) {
         Buffer2dAccess access = this.accessors.get(i);
         access.close();
      }
   }

   @NonNullDecl
   @Override
   public BufferBank.MemoryReport.Entry getMemoryReport() {
      return new BufferBank.MemoryReport.ContainerizedEntry(this.getMemoryUsage(), this.bufferSignature, this.containers.size());
   }

   @Nonnull
   private Container ensureContainerExists(@Nonnull Vector2i position_containerGrid) {
      Container container = this.containers.get(position_containerGrid);
      return container == null ? this.createContainer(position_containerGrid) : this.containers.get(position_containerGrid);
   }

   /**
    * Trims before inserting, so the map can hold one more than capacity. With capacity 4 and 4
    * containers, the surplus is 0 and the fifth is added. The next creation evicts one and then
    * adds one, which keeps the count at 5.
    */
   @Nonnull
   private Container createContainer(@Nonnull Vector2i position_containerGrid) {
      assert !this.containers.containsKey(position_containerGrid);

      this.tryTrimSurplus();
      Container container = this.bufferSignature.containerSupplier.get();
      // The key is a new vector because loadGrid passes one mutable position that it keeps
      // changing. Storing that object as a key would corrupt the map.
      Vector2i key = new Vector2i(position_containerGrid);
      this.containers.put(key, container);
      this.oldestColumnEntryDeque_containerGrid.addLast(key);
      return container;
   }

   private void tryTrimSurplus() {
      // Example: capacity 4 with 7 containers gives a surplus of 3, so up to three of the oldest
      // evictable containers are removed.
      int surplusCount = Math.max(0, this.containers.size() - this.capacity);

      // stops early once no more containers can be evicted
      for (int i = 0; i < surplusCount && this.destroyOldestContainer(); i++) {
      }
   }

   /**
    * Rotates the deque once at most. Positions held by an access go to the back, and the first
    * free one is removed for good. The loop bound stays fixed while rotating, because each pass
    * removes one entry and adds one back. The method returns false when every entry is held.
    */
   private boolean destroyOldestContainer() {
      assert !this.oldestColumnEntryDeque_containerGrid.isEmpty();

      for (int i = 0; i < this.oldestColumnEntryDeque_containerGrid.size(); i++) {
         Vector2i oldest_containerGrid = this.oldestColumnEntryDeque_containerGrid.removeFirst();
         if (!this.isContainerInAccess(oldest_containerGrid)) {
            this.removeContainer(oldest_containerGrid);
            return true;
         }

         this.oldestColumnEntryDeque_containerGrid.addLast(oldest_containerGrid);
      }

      return false;
   }

   private void removeContainer(@Nonnull Vector2i position_containerGrid) {
      assert this.containers.containsKey(position_containerGrid);

      this.containers.remove(position_containerGrid);
   }

   /**
    * Linear scan over all open accesses, so each eviction attempt costs O(accessors) per position
    * it checks.
    */
   private boolean isContainerInAccess(@Nonnull Vector2i position_containerGrid) {
      for (Buffer2dAccess access : this.accessors) {
         if (access.bounds_containerGrid.contains(position_containerGrid)) {
            return true;
         }
      }

      return false;
   }

   @Nonnull
   @Override
   public MemInstrument.Report getMemoryUsage() {
      // Estimate built from a fixed base, a per-entry overhead of 64 bytes per container (the
      // three constants added together), each container's own report, and a reference cost plus
      // each open access's own report.
      long size_bytes = 68L;
      size_bytes += 28L * this.containers.size();
      size_bytes += 4L * this.containers.size();
      size_bytes += 32L * this.containers.size();

      for (Container container : this.containers.values()) {
         size_bytes += container.getMemoryUsage().size_bytes();
      }

      size_bytes += 8L * this.accessors.size();

      for (Buffer2dAccess access : this.accessors) {
         size_bytes += access.getMemoryUsage().size_bytes();
      }

      return new MemInstrument.Report(size_bytes);
   }

   /**
    * View of one XZ rectangle of containers, held in a flat array indexed by GridUtils. The view
    * is valid only until close().
    */
   public static class Buffer2dAccess extends Access {

      @Nonnull
      private final Buffer2d buffer2d;
      @Nonnull
      private final Bounds2i bounds_containerGrid;
      @Nonnull
      private final Container[] containers;
      private boolean isClosed;

      Buffer2dAccess(@Nonnull Buffer2d buffer2d, @Nonnull Bounds2i bounds_containerGrid) {
         assert bounds_containerGrid.isCorrect();

         this.buffer2d = buffer2d;
         // The bounds are kept by the owning buffer's isContainerInAccess to protect this
         // rectangle from eviction while the access stays open.
         this.bounds_containerGrid = bounds_containerGrid.clone();
         Vector2i boundsSize_containerGrid = this.bounds_containerGrid.getSize();
         // The second component of the 2D bounds is the Z axis. For example, bounds 3 wide in X
         // and 2 in Z give 6 slots.
         int containerCount = boundsSize_containerGrid.x * boundsSize_containerGrid.y;
         this.containers = new Container[containerCount];
         this.isClosed = false;
      }

      @Nonnull
      public Container getContainer(int x_containerGrid, int z_containerGrid) {
         // Only assertions guard the call. With assertions disabled, an out-of-range position can
         // map to a wrong slot or throw ArrayIndexOutOfBoundsException.
         assert !this.isClosed;
         assert this.bounds_containerGrid.contains(x_containerGrid, z_containerGrid);

         int index = GridUtils.toXzIndex_fromPosition(x_containerGrid, z_containerGrid, this.bounds_containerGrid);
         return this.containers[index];
      }

      @Nonnull
      public Container getContainer(@Nonnull Vector2i position_containerGrid) {
         assert !this.isClosed;
         assert this.bounds_containerGrid.contains(position_containerGrid);

         int index = GridUtils.toXzIndex_fromPosition(position_containerGrid, this.bounds_containerGrid);
         return this.containers[index];
      }

      @Override
      public boolean isPopulated(int stageIndex, @NonNullDecl Bounds3i bounds_containerGrid) {
         // Zero-volume bounds count as not populated. Only the X and Z ranges are walked; the Y
         // range only affects the zero-volume check. A result of true needs an exact stage match
         // everywhere: if stage 2 is asked for and one container holds 1, the result is false.
         if (bounds_containerGrid.isZeroVolume()) {
            return false;
         } else {
            for (int x = bounds_containerGrid.min.x; x < bounds_containerGrid.max.x; x++) {
               for (int z = bounds_containerGrid.min.z; z < bounds_containerGrid.max.z; z++) {
                  Container container = this.getContainer(x, z);
                  if (container.getStageIndex() != stageIndex) {
                     return false;
                  }
               }
            }

            return true;
         }
      }

      @Override
      public void markPopulated(int stageIndex, @NonNullDecl Bounds3i bounds_containerGrid) {
         // Overwrites the stage index of each container in the X by Z range, ignoring Y. Empty
         // ranges make this a no-op.
         for (int x = bounds_containerGrid.min.x; x < bounds_containerGrid.max.x; x++) {
            for (int z = bounds_containerGrid.min.z; z < bounds_containerGrid.max.z; z++) {
               Container container = this.getContainer(x, z);
               container.setStageIndex(stageIndex);
            }
         }
      }

      @Nonnull
      public Bounds2i getBounds_voxelGrid() {
         // Returns a newly allocated Bounds2i on each call, so the caller can change it without
         // affecting this access.
         Bounds2i bounds_voxelGrid = new Bounds2i();
         GridUtils.toVoxelGrid_fromContainerGrid(this.bounds_containerGrid, bounds_voxelGrid);
         return bounds_voxelGrid;
      }

      public void close() {
         // After removal, this access's containers are no longer protected and can be evicted by
         // later creations. The nulled array makes the view unusable, and the assertions in
         // getContainer catch further use.
         this.buffer2d.accessors.remove(this);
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

         // One mutable vector is reused for the whole walk, which is why createContainer copies it
         // before using it as a map key. Slots are placed by GridUtils index, not by visiting
         // order.
         Vector2i position_containerGrid = new Vector2i(this.bounds_containerGrid.min);

         for (position_containerGrid.y = this.bounds_containerGrid.min.y; position_containerGrid.y < this.bounds_containerGrid.max.y;
            position_containerGrid.y++
         ) {
            for (
               position_containerGrid.x = this.bounds_containerGrid.min.x;
               position_containerGrid.x < this.bounds_containerGrid.max.x;
               position_containerGrid.x++
            ) {
               Container container = this.buffer2d.ensureContainerExists(position_containerGrid);
               int index = GridUtils.toXzIndex_fromPosition(position_containerGrid, this.bounds_containerGrid);
               this.containers[index] = container;
            }
         }
      }
   }
}
