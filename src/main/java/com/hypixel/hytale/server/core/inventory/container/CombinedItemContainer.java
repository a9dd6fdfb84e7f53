/*
 * Presents several containers as one run of slots. A combined slot index is turned into a member
 * container and a local index by walking the members in array order and subtracting each capacity.
 * Capacity is summed again on every call. Inherited logic such as material counting reaches the
 * members through these overrides.
 */
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Several containers seen as one: their slots follow each other in the given order.
 */
public class CombinedItemContainer extends ItemContainer {
   @Nonnull
   private final ItemContainer[] containers;

   public CombinedItemContainer(@Nonnull ItemContainer... containers) {
      // The inherited slot array is empty, and every slot lives in the members.
      super(0);
      this.containers = containers;
   }

   @Override
   public int getCapacity() {
      int capacity = 0;
      for (ItemContainer container : this.containers) {
         capacity += container.getCapacity();
      }

      return capacity;
   }

   @Nullable
   @Override
   public ItemStack getItemStack(int slot) {
      for (ItemContainer container : this.containers) {
         if (slot < container.getCapacity()) {
            return container.getItemStack(slot);
         }

         // With capacities 9 then 27, slot 12 skips the first container, becomes 3, and lands in
         // slot 3 of the second.
         slot -= container.getCapacity();
      }

      throw new IndexOutOfBoundsException(slot);
   }

   @Override
   public void setItemStack(int slot, @Nullable ItemStack itemStack) {
      for (ItemContainer container : this.containers) {
         if (slot < container.getCapacity()) {
            container.setItemStack(slot, itemStack);
            return;
         }

         slot -= container.getCapacity();
      }

      throw new IndexOutOfBoundsException(slot);
   }
}
