/*
 * Holds an entity's hotbar and storage as two fixed-size item containers and exposes them as one
 * combined container, in a section order the caller chooses. getCombined reads the component
 * through an accessor, so callers need no instance. clone builds new containers of the same sizes
 * and fills them slot by slot.
 */
package com.hypixel.hytale.server.core.inventory;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentAccessor;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.inventory.container.CombinedItemContainer;
import com.hypixel.hytale.server.core.inventory.container.ItemContainer;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * An entity's inventory: a hotbar and a storage section.
 */
public class InventoryComponent implements Component<EntityStore> {
   /**
    * The default constructor sizes new containers with these values; clone uses each container's
    * own capacity instead.
    */
   public static final int HOTBAR_CAPACITY = 9;
   public static final int STORAGE_CAPACITY = 36;
   /**
    * The hotbar, then storage: the order materials are taken in.
    */
   public static final List<InventoryComponent.Section> HOTBAR_FIRST = List.of(InventoryComponent.Section.HOTBAR, InventoryComponent.Section.STORAGE);
   @Nonnull
   private final ItemContainer hotbar;
   @Nonnull
   private final ItemContainer storage;

   @Nonnull
   public static ComponentType<EntityStore, InventoryComponent> getComponentType() {
      return EntityModule.get().getInventoryComponentType();
   }

   public InventoryComponent() {
      this(new ItemContainer(HOTBAR_CAPACITY), new ItemContainer(STORAGE_CAPACITY));
   }

   private InventoryComponent(@Nonnull ItemContainer hotbar, @Nonnull ItemContainer storage) {
      this.hotbar = hotbar;
      this.storage = storage;
   }

   /**
    * The entity's sections in the given order as one container; empty when it has no inventory.
    */
   @Nonnull
   public static CombinedItemContainer getCombined(
      @Nonnull ComponentAccessor<EntityStore> accessor, @Nonnull Ref<EntityStore> ref, @Nonnull List<InventoryComponent.Section> sections
   ) {
      InventoryComponent inventory = accessor.getComponent(ref, getComponentType());
      if (inventory == null) {
         // An entity without the component gets an empty combined container, so callers need not
         // check for null.
         return new CombinedItemContainer();
      } else {
         // Each listed section maps to its container in list order, so a list that names HOTBAR
         // twice yields the hotbar twice; any value other than HOTBAR maps to storage.
         return new CombinedItemContainer(sections.stream().map(section -> section == Section.HOTBAR ? inventory.hotbar : inventory.storage).toArray(ItemContainer[]::new));
      }
   }

   @Nonnull
   @Override
   public InventoryComponent clone() {
      ItemContainer hotbar = new ItemContainer(this.hotbar.getCapacity());
      ItemContainer storage = new ItemContainer(this.storage.getCapacity());
      for (int slot = 0; slot < hotbar.getCapacity(); slot++) {
         // Copies slot by slot at the same positions, so empty slots stay empty in the copy.
         hotbar.setItemStack(slot, this.hotbar.getItemStack(slot));
      }

      for (int slot = 0; slot < storage.getCapacity(); slot++) {
         storage.setItemStack(slot, this.storage.getItemStack(slot));
      }

      return new InventoryComponent(hotbar, storage);
   }

   public static enum Section {
      HOTBAR,
      STORAGE;
   }
}
