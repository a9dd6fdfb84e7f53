/*
 * Defines the block type asset that gives a block id its material, opacity, hitbox, state family,
 * gathering data, entity damage and block entity template. CODEC decodes these from JSON, and any
 * key a child asset leaves out is taken from its parent. getAssetStore fetches the store from
 * AssetRegistry on its first call and caches it, and getAssetMap goes through it. The accessors
 * return the decoded fields. The hitbox, item and state lookups resolve this type's keys against
 * other asset maps or against its StateData.
 */
package com.hypixel.hytale.server.core.asset.type.blocktype.config;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.BlockTypeAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.ExtraInfo;
import com.hypixel.hytale.codec.codecs.EnumCodec;
import com.hypixel.hytale.codec.schema.SchemaContext;
import com.hypixel.hytale.codec.schema.config.ObjectSchema;
import com.hypixel.hytale.codec.schema.config.Schema;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.protocol.BlockMaterial;
import com.hypixel.hytale.protocol.Opacity;
import com.hypixel.hytale.server.core.asset.type.blockhitbox.BlockBoundingBoxes;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.bson.BsonValue;

/**
 * A block type asset: what a block id stored in a chunk section is. Block id 0 is {@link #EMPTY}.
 */
public class BlockType implements JsonAssetWithMap<String, BlockTypeAssetMap<String, BlockType>> {
   public static final String EMPTY_KEY = "Empty";
   /** The empty block (air), which every chunk section is filled with until something is placed. */
   @Nonnull
   public static final BlockType EMPTY = new BlockType(EMPTY_KEY, BlockMaterial.Empty, Opacity.Transparent);
   /**
    * A block entity template: a document of chunk store components, each under its component id.
    */
   private static final Codec<Holder<ChunkStore>> BLOCK_ENTITY_CODEC = new Codec<>() {
      // Decodes through the chunk store component registry. asDocument throws a BSON exception
      // when the value is not a document, so a BlockEntity given as a string or an array fails the
      // decode.
      @Nullable
      @Override
      public Holder<ChunkStore> decode(@Nonnull BsonValue bsonValue, @Nonnull ExtraInfo extraInfo) {
         return ChunkStore.REGISTRY.deserialize(bsonValue.asDocument());
      }

      @Nonnull
      @Override
      public BsonValue encode(@Nonnull Holder<ChunkStore> value, @Nonnull ExtraInfo extraInfo) {
         return ChunkStore.REGISTRY.serialize(value);
      }

      // The schema is an empty object, so generated schemas list no component keys for
      // BlockEntity.
      @Nonnull
      @Override
      public Schema toSchema(@Nonnull SchemaContext context) {
         return new ObjectSchema();
      }
   };
   /**
    * Each appendInherited field has an inherit step that copies the parent's value when the child
    * omits the key. For state, gathering and blockEntity the child receives the parent's own
    * object, not a copy, so every inheriting type shares that one object.
    */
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
      .appendInherited(
         new KeyedCodec<>("HitboxType", Codec.STRING),
         (blockType, hitbox) -> blockType.hitboxType = hitbox,
         blockType -> blockType.hitboxType,
         (blockType, parent) -> blockType.hitboxType = parent.hitboxType
      )
      .add()
      .appendInherited(
         new KeyedCodec<>("DamageToEntities", Codec.INTEGER),
         (blockType, damage) -> blockType.damageToEntities = damage,
         blockType -> blockType.damageToEntities,
         (blockType, parent) -> blockType.damageToEntities = parent.damageToEntities
      )
      .add()
      .appendInherited(
         new KeyedCodec<>("Gathering", BlockGathering.CODEC),
         (blockType, gathering) -> blockType.gathering = gathering,
         blockType -> blockType.gathering,
         (blockType, parent) -> blockType.gathering = parent.gathering
      )
      .add()
      .appendInherited(
         new KeyedCodec<>("BlockEntity", BLOCK_ENTITY_CODEC),
         (blockType, holder) -> blockType.blockEntity = holder,
         blockType -> blockType.blockEntity,
         (blockType, parent) -> blockType.blockEntity = parent.blockEntity
      )
      .add()
      .build();
   /**
    * Stays null until the first getAssetStore call fills it.
    */
   private static AssetStore<String, BlockType, BlockTypeAssetMap<String, BlockType>> ASSET_STORE;
   protected String id;
   protected AssetExtraInfo.Data data;
   /**
    * These defaults apply to a type that neither sets nor inherits the key: Solid material and
    * opacity, the default hitbox key, damage 0, and no state, gathering or block entity.
    */
   @Nonnull
   protected BlockMaterial material = BlockMaterial.Solid;
   @Nonnull
   protected Opacity opacity = Opacity.Solid;
   @Nullable
   protected String customModelAnimation;
   @Nullable
   protected StateData state;
   @Nonnull
   protected String hitboxType = BlockBoundingBoxes.DEFAULT_KEY;
   @Nullable
   protected BlockGathering gathering;
   /** The damage an entity inside the block takes (fire, thorns); 0 for harmless blocks. */
   protected int damageToEntities;
   /** The template of the block entity each block of this type gets, if any. */
   @Nullable
   protected Holder<ChunkStore> blockEntity;

   protected BlockType() {
   }

   /**
    * Only EMPTY uses this constructor, so EMPTY has no asset data and keeps every other field at
    * its default.
    */
   private BlockType(@Nonnull String id, @Nonnull BlockMaterial material, @Nonnull Opacity opacity) {
      this.id = id;
      this.material = material;
      this.opacity = opacity;
   }

   @Nonnull
   @SuppressWarnings("unchecked")
   public static AssetStore<String, BlockType, BlockTypeAssetMap<String, BlockType>> getAssetStore() {
      // The first call fetches the store from AssetRegistry and keeps it, so later calls skip the
      // registry lookup.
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

   /**
    * Delegates to StateData, so the result is null both when this type has no State and when the
    * name is not one of its states.
    */
   @Nullable
   public String getBlockKeyForState(@Nonnull String stateName) {
      return this.state != null ? this.state.getBlockKey(stateName) : null;
   }

   /** The name of this block's family state that is the block type with that key, or null. */
   @Nullable
   public String getStateForBlock(@Nonnull String blockKey) {
      return this.state != null ? this.state.getStateForBlock(blockKey) : null;
   }

   /** The index of this block's hitbox asset in the {@link BlockBoundingBoxes} asset map. */
   public int getHitboxTypeIndex() {
      // The index is looked up from the stored key on every call rather than cached in the block
      // type.
      return BlockBoundingBoxes.getAssetMap().getIndex(this.hitboxType);
   }

   public int getDamageToEntities() {
      return this.damageToEntities;
   }

   @Nullable
   public BlockGathering getGathering() {
      return this.gathering;
   }

   @Nullable
   public Holder<ChunkStore> getBlockEntity() {
      return this.blockEntity;
   }

   /**
    * The item of the same id as this block type, or null when no such item is loaded.
    */
   @Nullable
   public Item getItem() {
      // The lookup uses this block type's id string, so a block and an item are linked only when
      // their keys are exactly the same.
      return Item.getAssetMap().getAsset(this.id);
   }
}
