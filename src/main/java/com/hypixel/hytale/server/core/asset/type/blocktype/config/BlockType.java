package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.BlockTypeAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.protocol.Opacity;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A block type asset: what a block id stored in a chunk section is. Block id 0 is {@link #EMPTY}.
 */
public class BlockType implements JsonAssetWithMap<String, BlockTypeAssetMap<String, BlockType>> {
   public static final String EMPTY_KEY = "Empty";
   /** The empty block (air), which every chunk section is filled with until something is placed. */
   @Nonnull
   public static final BlockType EMPTY = new BlockType(EMPTY_KEY, BlockMaterial.Empty, Opacity.Transparent);
   public static final AssetBuilderCodec<String, BlockType> CODEC = AssetBuilderCodec.builder(
         BlockType.class,
         BlockType::new,
         Codec.STRING,
         (blockType, id) -> blockType.id = id,
         blockType -> blockType.id,
         (blockType, data) -> blockType.data = data,
         blockType -> blockType.data
      )
      .appendInherited(
         new KeyedCodec<>("Material", new EnumCodec<>(BlockMaterial.class)),
         (blockType, material) -> blockType.material = material,
         blockType -> blockType.material,
         (blockType, parent) -> blockType.material = parent.material
      )
      .add()
      .appendInherited(
         new KeyedCodec<>("Opacity", new EnumCodec<>(Opacity.class)),
         (blockType, opacity) -> blockType.opacity = opacity,
         blockType -> blockType.opacity,
         (blockType, parent) -> blockType.opacity = parent.opacity
      )
      .add()
      .appendInherited(
         new KeyedCodec<>("CustomModelAnimation", Codec.STRING),
         (blockType, animation) -> blockType.customModelAnimation = animation,
         blockType -> blockType.customModelAnimation,
         (blockType, parent) -> blockType.customModelAnimation = parent.customModelAnimation
      )
      .add()
      .appendInherited(
         new KeyedCodec<>("State", StateData.CODEC),
         (blockType, state) -> blockType.state = state,
         blockType -> blockType.state,
         (blockType, parent) -> blockType.state = parent.state
      )
      .add()
      .build();
   private static AssetStore<String, BlockType, BlockTypeAssetMap<String, BlockType>> ASSET_STORE;
   protected String id;
   protected AssetExtraInfo.Data data;
   @Nonnull
   protected BlockMaterial material = BlockMaterial.Solid;
   @Nonnull
   protected Opacity opacity = Opacity.Solid;
   @Nullable
   protected String customModelAnimation;
   @Nullable
   protected StateData state;

   protected BlockType() {
   }

   private BlockType(@Nonnull String id, @Nonnull BlockMaterial material, @Nonnull Opacity opacity) {
      this.id = id;
      this.material = material;
      this.opacity = opacity;
   }

   @Nonnull
   @SuppressWarnings("unchecked")
   public static AssetStore<String, BlockType, BlockTypeAssetMap<String, BlockType>> getAssetStore() {
      if (ASSET_STORE == null) {
         ASSET_STORE = AssetRegistry.getAssetStore(BlockType.class);
      }

      return ASSET_STORE;
   }

   @Nonnull
   public static BlockTypeAssetMap<String, BlockType> getAssetMap() {
      return getAssetStore().getAssetMap();
   }

   @Override
   public String getId() {
      return this.id;
   }

   @Nonnull
   public BlockMaterial getMaterial() {
      return this.material;
   }

   @Nonnull
   public Opacity getOpacity() {
      return this.opacity;
   }

   @Nullable
   public String getCustomModelAnimation() {
      return this.customModelAnimation;
   }

   @Nullable
   public StateData getState() {
      return this.state;
   }

   @Nullable
   public String getBlockKeyForState(@Nonnull String stateName) {
      return this.state != null ? this.state.getBlockKey(stateName) : null;
   }

   /** The name of this block's family state that is the block type with that key, or null. */
   @Nullable
   public String getStateForBlock(@Nonnull String blockKey) {
      return this.state != null ? this.state.getStateForBlock(blockKey) : null;
   }
}
