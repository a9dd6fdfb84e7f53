/*
 * Holds an amount of one item that CODEC can read and write. CODEC builds an instance through the
 * protected no-argument constructor and then fills the ItemId and Quantity keys through the field
 * lambdas. ItemContainer counts and checks these amounts against its slots.
 */
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.codec.Codec;
import com.hypixel.hytale.codec.KeyedCodec;
import com.hypixel.hytale.codec.builder.BuilderCodec;

import javax.annotation.Nullable;

/**
 * An amount of a material, named by item id.
 */
public class MaterialQuantity {
   public static final BuilderCodec<MaterialQuantity> CODEC = BuilderCodec.builder(MaterialQuantity.class, MaterialQuantity::new)
      .append(new KeyedCodec<>("ItemId", Codec.STRING), (m, id) -> m.itemId = id, m -> m.itemId)
      .add()
      .append(new KeyedCodec<>("Quantity", Codec.INTEGER), (m, quantity) -> m.quantity = quantity, m -> m.quantity)
      .add()
      .build();
   @Nullable
   private String itemId;
   /**
    * Starts at 1 before the codec sets it.
    */
   private int quantity = 1;

   protected MaterialQuantity() {
   }

   public MaterialQuantity(@Nullable String itemId, int quantity) {
      this.itemId = itemId;
      this.quantity = quantity;
   }

   @Nullable
   public String getItemId() {
      return this.itemId;
   }

   public int getQuantity() {
      return this.quantity;
   }
}
