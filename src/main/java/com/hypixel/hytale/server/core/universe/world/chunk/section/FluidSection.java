/*
 * Holds two parallel per-block arrays for a section, fluid ids and fluid levels, saved under the
 * keys "Fluids" and "Levels". Either array may be null on its own, and a null array reads as 0 for
 * every block. getFluid turns the id into a fluid asset through the asset map.
 */
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.asset.type.fluid.Fluid;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The fluids of one section: fluid id and level per block ({@link ChunkUtil#indexBlock}); no arrays while dry.
 */
public class FluidSection implements Component<ChunkStore> {
   @Nonnull
   public static final BuilderCodec<FluidSection> CODEC = BuilderCodec.builder(FluidSection.class, FluidSection::new)
      .append(new KeyedCodec<>("Fluids", Codec.INT_ARRAY), (o, v) -> o.fluids = v, o -> o.fluids)
      .add()
      .append(new KeyedCodec<>("Levels", Codec.BYTE_ARRAY), (o, v) -> o.levels = v, o -> o.levels)
      .add()
      .build();
   /**
    * Null reads as fluid id 0 everywhere.
    */
   @Nullable
   private int[] fluids;
   /**
    * One byte per block; null reads as level 0. Kept separate from the ids, so one array can be
    * present without the other.
    */
   @Nullable
   private byte[] levels;

   public FluidSection() {
   }

   public FluidSection(@Nullable int[] fluids, @Nullable byte[] levels) {
      this.fluids = fluids;
      this.levels = levels;
   }

   @Nonnull
   public static ComponentType<ChunkStore, FluidSection> getComponentType() {
      return ChunkStore.FLUID_SECTION;
   }

   public int getFluidId(int x, int y, int z) {
      return this.fluids == null ? 0 : this.fluids[ChunkUtil.indexBlock(x, y, z)];
   }

   /**
    * The fluid asset at the position, or null where there is none.
    */
   @Nullable
   public Fluid getFluid(int x, int y, int z) {
      // Goes through getFluidId, so a section without fluid arrays asks the asset map for id 0.
      return Fluid.getAssetMap().getAsset(this.getFluidId(x, y, z));
   }

   public byte getFluidLevel(int x, int y, int z) {
      return this.levels == null ? 0 : this.levels[ChunkUtil.indexBlock(x, y, z)];
   }

   @Nonnull
   @Override
   public FluidSection clone() {
      // Each array is cloned separately, so neither copy shares storage with the original.
      return new FluidSection(this.fluids == null ? null : this.fluids.clone(), this.levels == null ? null : this.levels.clone());
   }
}
