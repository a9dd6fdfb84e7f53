/*
 * Describes a block's hitbox as a list of boxes decoded from JSON, where a child asset can inherit
 * "Boxes" from its parent. After a decode, and in the direct constructor, processConfig
 * precomputes all 64 rotated variants by turning each box's two corners about the block centre.
 * get then gives a variant by masked rotation index. Each variant also keeps one box enclosing all
 * of its boxes.
 */
package com.hypixel.hytale.server.core.asset.type.blockhitbox;

import com.hypixel.hytale.assetstore.AssetExtraInfo;
import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.codec.AssetBuilderCodec;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.assetstore.map.JsonAssetWithMap;
import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.codec.codecs.array.ArrayCodec;
import com.hypixel.hytale.math.shape.Box;
import com.hypixel.hytale.math.vector.Vector3dUtil;
import com.hypixel.hytale.server.core.asset.type.blocktype.config.RotationTuple;

import javax.annotation.Nonnull;

import org.joml.Vector3d;

/**
 * A block hitbox asset: the boxes a block occupies, in block-local coordinates (a full block is 0..1 on each axis),
 * with a rotated copy for each of the 64 rotation indexes a block can be placed with.
 */
public class BlockBoundingBoxes implements JsonAssetWithMap<String, IndexedLookupTableAssetMap<String, BlockBoundingBoxes>> {
   public static final String DEFAULT_KEY = "Full";
   /** A box as {@code {"Min": {...}, "Max": {...}}}. */
   public static final BuilderCodec<Box> BOX_CODEC = BuilderCodec.builder(Box.class, Box::new)
      .append(new KeyedCodec<>("Min", Vector3dUtil.CODEC), (box, v) -> box.min.set(v), box -> box.min)
      .add()
      .append(new KeyedCodec<>("Max", Vector3dUtil.CODEC), (box, v) -> box.max.set(v), box -> box.max)
      .add()
      .build();
   public static final AssetBuilderCodec<String, BlockBoundingBoxes> CODEC = AssetBuilderCodec.builder(
         BlockBoundingBoxes.class,
         BlockBoundingBoxes::new,
         Codec.STRING,
         (boxes, id) -> boxes.id = id,
         boxes -> boxes.id,
         (boxes, data) -> boxes.data = data,
         boxes -> boxes.data
      )
      .appendInherited(
         new KeyedCodec<>("Boxes", new ArrayCodec<>(BOX_CODEC, Box[]::new)),
         (boxes, b) -> boxes.boxes = b,
         boxes -> boxes.boxes,
         (boxes, parent) -> boxes.boxes = parent.boxes
      )
      .add()
      .afterDecode(BlockBoundingBoxes::processConfig)
      .build();
   /** The full block, always loaded. */
   @Nonnull
   public static final BlockBoundingBoxes FULL = new BlockBoundingBoxes(DEFAULT_KEY, new Box(0.0, 0.0, 0.0, 1.0, 1.0, 1.0));
   private static AssetStore<String, BlockBoundingBoxes, IndexedLookupTableAssetMap<String, BlockBoundingBoxes>> ASSET_STORE;
   protected String id;
   protected AssetExtraInfo.Data data;
   @Nonnull
   protected Box[] boxes = new Box[]{new Box(0.0, 0.0, 0.0, 1.0, 1.0, 1.0)};
   /**
    * The field is transient and filled by processConfig, and it stays null until that has run.
    */
   protected transient BlockBoundingBoxes.RotatedVariantBoxes[] variants;

   protected BlockBoundingBoxes() {
   }

   public BlockBoundingBoxes(@Nonnull String id, @Nonnull Box... boxes) {
      this.id = id;
      this.boxes = boxes;
      this.processConfig();
   }

   @Nonnull
   @SuppressWarnings("unchecked")
   public static AssetStore<String, BlockBoundingBoxes, IndexedLookupTableAssetMap<String, BlockBoundingBoxes>> getAssetStore() {
      if (ASSET_STORE == null) {
         // The registry lookup runs once and is cached for later calls.
         ASSET_STORE = AssetRegistry.getAssetStore(BlockBoundingBoxes.class);
      }

      return ASSET_STORE;
   }

   @Nonnull
   public static IndexedLookupTableAssetMap<String, BlockBoundingBoxes> getAssetMap() {
      return getAssetStore().getAssetMap();
   }

   @Override
   public String getId() {
      return this.id;
   }

   /** The boxes of the block placed with the given rotation index. */
   @Nonnull
   public BlockBoundingBoxes.RotatedVariantBoxes get(int rotationIndex) {
      // The mask keeps the index within 0..63, so 65 selects variant 1.
      return this.variants[rotationIndex & 63];
   }

   protected void processConfig() {
      this.variants = new BlockBoundingBoxes.RotatedVariantBoxes[64];

      for (int i = 0; i < 64; i++) {
         RotationTuple rotation = RotationTuple.get(i);
         Box[] rotated = new Box[this.boxes.length];

         for (int b = 0; b < rotated.length; b++) {
            // Opposite corners are enough, because quarter turns about the centre keep an
            // axis-aligned box axis-aligned.
            Vector3d a = rotate(new Vector3d(this.boxes[b].min), rotation);
            Vector3d c = rotate(new Vector3d(this.boxes[b].max), rotation);
            // A rotation can swap which corner is smaller on an axis, so each axis is re-sorted.
            // For a slab from (0,0,0) to (1,0.5,1) with one roll step and no other steps, the
            // result is (0.5,0,0) to (1,1,1).
            rotated[b] = new Box(Math.min(a.x, c.x), Math.min(a.y, c.y), Math.min(a.z, c.z), Math.max(a.x, c.x), Math.max(a.y, c.y), Math.max(a.z, c.z));
         }

         this.variants[i] = new BlockBoundingBoxes.RotatedVariantBoxes(rotated);
      }
   }

   /**
    * Turns a block-local point about the block centre: roll about Z, then pitch about X, then yaw about Y, a quarter
    * turn per step.
    */
   @Nonnull
   private static Vector3d rotate(@Nonnull Vector3d p, @Nonnull RotationTuple rotation) {
      // Moving the centre to the origin makes each quarter turn a swap of coordinates with one
      // sign change.
      p.sub(0.5, 0.5, 0.5);

      // The ordinal sets the number of quarter turns, so ordinal 0 leaves the axis untouched.
      for (int i = 0; i < rotation.roll().ordinal(); i++) {
         p.set(-p.y, p.x, p.z);
      }

      for (int i = 0; i < rotation.pitch().ordinal(); i++) {
         p.set(p.x, -p.z, p.y);
      }

      for (int i = 0; i < rotation.yaw().ordinal(); i++) {
         p.set(p.z, p.y, -p.x);
      }

      return p.add(0.5, 0.5, 0.5);
   }

   /**
    * The boxes of one rotation, and the box that holds them all.
    */
   public static class RotatedVariantBoxes {
      @Nonnull
      private final Box[] detailBoxes;
      @Nonnull
      private final Box boundingBox;

      public RotatedVariantBoxes(@Nonnull Box[] detailBoxes) {
         this.detailBoxes = detailBoxes;
         // The box starts inverted so that the first detail box sets both corners; with no detail
         // boxes it stays inverted, with min above max.
         this.boundingBox = new Box(Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE);

         for (Box box : detailBoxes) {
            this.boundingBox.min.min(box.min);
            this.boundingBox.max.max(box.max);
         }
      }

      @Nonnull
      public Box[] getDetailBoxes() {
         return this.detailBoxes;
      }

      @Nonnull
      public Box getBoundingBox() {
         return this.boundingBox;
      }
   }
}
