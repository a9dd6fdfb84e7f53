/*
 * Pairs an item asset id with a count and never changes after construction. getItem looks the id
 * up in the item asset map on every call, so a stack whose id has no asset still yields a
 * placeholder item, never null.
 */
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.server.core.asset.type.item.config.Item;

import javax.annotation.Nonnull;

/**
 * A quantity of one item, by the item's asset id.
 */
public class ItemStack {
   @Nonnull
   private final String itemId;
   private final int quantity;

   public ItemStack(@Nonnull String itemId, int quantity) {
      this.itemId = itemId;
      this.quantity = quantity;
   }

   @Nonnull
   public String getItemId() {
      return this.itemId;
   }

   public int getQuantity() {
      return this.quantity;
   }

   /**
    * The item asset, or the unknown placeholder when no asset has this id.
    */
   @Nonnull
   public Item getItem() {
      Item item = Item.getAssetMap().getAsset(this.itemId);
      return item != null ? item : Item.getUnknownFor(this.itemId);
   }
}
