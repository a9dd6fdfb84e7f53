/*
 * Defines the fluid asset, with the level of a full block and an effects id, both inherited from
 * the parent when omitted. getFluidFXIndex resolves the effects id against the FluidFX map and
 * treats a missing id as index 0. The store accessors look up the registry on every call.
 */
package com.hypixel.hytale.server.core.asset.type.fluid;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A fluid asset; world generation refers to fluids by their index in this store, where 0 is {@link #EMPTY}.
 */
public class Fluid implements JsonAssetWithMap<String, IndexedLookupTableAssetMap<String, Fluid>> {
   public static final AssetBuilderCodec<String, Fluid> CODEC = AssetBuilderCodec.builder(
         Fluid.class, Fluid::new, Codec.STRING, (fluid, id) -> fluid.id = id, fluid -> fluid.id, (fluid, data) -> fluid.data = data, fluid -> fluid.data
      )
      .appendInherited(
         new KeyedCodec<>("MaxFluidLevel", Codec.INTEGER),
         (fluid, level) -> fluid.maxFluidLevel = level,
         fluid -> fluid.maxFluidLevel,
         (fluid, parent) -> fluid.maxFluidLevel = parent.maxFluidLevel
      )
      .documentation("The level of a full block of this fluid; a fluid with max level 1 only has source blocks.")
      .add()
      .appendInherited(new KeyedCodec<>("FluidFX", Codec.STRING), (fluid, fx) -> fluid.fluidFX = fx, fluid -> fluid.fluidFX, (fluid, parent) -> fluid.fluidFX = parent.fluidFX)
      .documentation("The id of the fluid's effects; a fluid without them is not felt from inside.")
      .add()
      .build();
   /** No fluid: id 0, always loaded. */
   @Nonnull
   public static final Fluid EMPTY = new Fluid("Empty");
   protected String id;
   protected AssetExtraInfo.Data data;
   /**
    * The level 8 applies to a fluid that neither sets nor inherits MaxFluidLevel, and to EMPTY,
    * which is built through the private constructor.
    */
   protected int maxFluidLevel = 8;
   @Nullable
   protected String fluidFX;

   public Fluid() {
   }

   /**
    * Only EMPTY uses this constructor; it sets just the id, so EMPTY keeps level 8 and has no
    * effects id.
    */
   private Fluid(@Nonnull String id) {
      this.id = id;
   }

   @Nonnull
   public static AssetStore<String, Fluid, IndexedLookupTableAssetMap<String, Fluid>> getAssetStore() {
      return AssetRegistry.getAssetStore(Fluid.class);
   }

   @Nonnull
   public static IndexedLookupTableAssetMap<String, Fluid> getAssetMap() {
      return getAssetStore().getAssetMap();
   }

   @Override
   public String getId() {
      return this.id;
   }

   public int getMaxFluidLevel() {
      return this.maxFluidLevel;
   }

   /** The index of the fluid's effects in the {@link FluidFX} asset map; 0 when it has none. */
   public int getFluidFXIndex() {
      // A null id returns 0 without a lookup, so EMPTY and every fluid without effects get FluidFX
      // index 0. A set id is looked up on every call.
      return this.fluidFX == null ? 0 : FluidFX.getAssetMap().getIndex(this.fluidFX);
   }
}
