/*
 * Keeps stacks in a fixed-size array indexed by slot, with null meaning an empty slot. Material
 * questions are answered by scanning every slot through getCapacity and getItemStack, so a
 * subclass that overrides those gets the same counting. canRemoveMaterials builds on
 * countRemovableMaterial and only checks; it changes no slot.
 */
package com.hypixel.hytale.server.core.inventory.container;

import com.hypixel.hytale.server.core.inventory.ItemStack;
import com.hypixel.hytale.server.core.inventory.MaterialQuantity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A fixed number of item slots, each empty or holding one stack.
 */
public class ItemContainer {
   @Nonnull
   private final ItemStack[] slots;

   public ItemContainer(int capacity) {
      this.slots = new ItemStack[capacity];
   }

   public int getCapacity() {
      return this.slots.length;
   }

   @Nullable
   public ItemStack getItemStack(int slot) {
      return this.slots[slot];
   }

   public void setItemStack(int slot, @Nullable ItemStack itemStack) {
      this.slots[slot] = itemStack;
   }

   /**
    * How much of the material the slots hold, counting at most the material's quantity when
    * {@code capped}.
    */
   public int countRemovableMaterial(@Nonnull MaterialQuantity material, boolean capped) {
      int count = 0;
      // Stacks match by exact item id, and a material with a null id counts as zero. With 10 held
      // and a quantity of 4, capped gives 4 and uncapped gives 10.
      if (material.getItemId() != null) {
         for (int slot = 0; slot < this.getCapacity(); slot++) {
            ItemStack stack = this.getItemStack(slot);
            if (stack != null && stack.getItemId().equals(material.getItemId())) {
               count += stack.getQuantity();
            }
         }
      }

      return capped ? Math.min(count, material.getQuantity()) : count;
   }

   /**
    * Whether every material can be taken in full ({@code allOrNothing}) or at least in part.
    * Materials with the same item id draw on the same stacks when {@code combineSameItems}.
    */
   public boolean canRemoveMaterials(@Nonnull List<MaterialQuantity> materials, boolean allOrNothing, boolean combineSameItems) {
      Map<String, Integer> needed = new HashMap<>();
      for (MaterialQuantity material : materials) {
         int have = this.countRemovableMaterial(material, false);
         int need = material.getQuantity();
         if (combineSameItems && material.getItemId() != null) {
            // merge keeps a running total per id. Wood 3 followed by wood 4 needs 7 at the second
            // entry, so with 5 wood held the all-or-nothing check fails there even though each
            // entry alone would pass.
            need = needed.merge(material.getItemId(), need, Integer::sum);
         }

         // In partial mode, a material with a positive quantity fails only when none of it is
         // held.
         if (allOrNothing ? have < need : have == 0 && need > 0) {
            return false;
         }
      }

      return true;
   }
}
