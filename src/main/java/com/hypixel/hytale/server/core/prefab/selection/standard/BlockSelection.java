/*
 * Stores blocks and fluids keyed by their offset from a fixed anchor. Callers pass world
 * coordinates, and the add methods subtract the anchor before storing.
 */
package com.hypixel.hytale.server.core.prefab.selection.standard;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.math.data.Int3ObjectOpenHashMap;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A copy of a region of a world: blocks and fluids kept relative to the selection's anchor position.
 */
public class BlockSelection {
   private final int anchorX;
   private final int anchorY;
   private final int anchorZ;
   @Nonnull
   private final Int3ObjectOpenHashMap<BlockSelection.BlockHolder> blocks = new Int3ObjectOpenHashMap<>();
   @Nonnull
   private final Int3ObjectOpenHashMap<BlockSelection.FluidHolder> fluids = new Int3ObjectOpenHashMap<>();

   public BlockSelection(int anchorX, int anchorY, int anchorZ) {
      this.anchorX = anchorX;
      this.anchorY = anchorY;
      this.anchorZ = anchorZ;
   }

   public void addBlockAtWorldPos(int x, int y, int z, int blockId, int rotation, int filler, int support, @Nullable Holder<ChunkStore> holder) {
      // With the anchor at (10, 64, -5), a block at world (12, 70, -5) is stored at offset (2, 6,
      // 0), and negative offsets are allowed. The values are stored as given, with nothing
      // validated.
      this.blocks.put(x - this.anchorX, y - this.anchorY, z - this.anchorZ, new BlockSelection.BlockHolder(blockId, rotation, filler, support, holder));
   }

   public void addFluidAtWorldPos(int x, int y, int z, int fluidId, byte fluidLevel) {
      // Fluids have their own map, so one offset can hold both a block and a fluid.
      this.fluids.put(x - this.anchorX, y - this.anchorY, z - this.anchorZ, new BlockSelection.FluidHolder(fluidId, fluidLevel));
   }

   public record BlockHolder(int blockId, int rotation, int filler, int support, @Nullable Holder<ChunkStore> holder) {
   }

   public record FluidHolder(int fluidId, byte fluidLevel) {
   }
}
