/*
 * Holds entity placements for a buffer and creates its list only on the first add. copyFrom shares
 * one list between containers and marks both as references. addEntity then copies the list before
 * its first write, so a write by one container does not show up in the other.
 */
package com.hypixel.hytale.builtin.hytalegenerator.engine.bufferbank.containers;

import com.hypixel.hytale.builtin.hytalegenerator.EntityPlacementData;
import com.hypixel.hytale.builtin.hytalegenerator.engine.performanceinstruments.MemInstrument;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class EntityContainer extends Container {
   @Nullable
   private List<EntityPlacementData> entities = null;
   private boolean isReference = false;

   public void forEach(@Nonnull Consumer<EntityPlacementData> consumer) {
      // A container that was never written to or copied into has no list, and iteration does
      // nothing.
      if (this.entities != null) {
         for (EntityPlacementData entity : this.entities) {
            consumer.accept(entity);
         }
      }
   }

   public void addEntity(@Nonnull EntityPlacementData entityPlacementData) {
      if (this.entities == null) {
         this.entities = new ArrayList<>();
      } else if (this.isReference) {
         // The list is shared with another container; copy it before the first modification.
         this.entities = new ArrayList<>(this.entities);
         this.isReference = false;
      }

      this.entities.add(entityPlacementData);
   }

   @Nonnull
   public Report getMemoryUsage() {
      // The estimate is 1 byte of base, plus 24 for the list, plus 8 per entry, plus each entity's
      // own report. For example, two entities of 10 bytes each give 1 + 24 + 16 + 20 = 61.
      long size_bytes = 1L;
      if (this.entities != null) {
         size_bytes += 24L;
         size_bytes += 8L * this.entities.size();

         for (EntityPlacementData entity : this.entities) {
            size_bytes += entity.getMemoryUsage().size_bytes();
         }
      }

      return new Report(size_bytes);
   }

   public void copyFrom(@Nonnull EntityContainer sourceContainer) {
      this.entities = sourceContainer.entities;
      this.isReference = true;
      // The source is flagged too, so its own next add also copies instead of changing the list
      // that this container now sees.
      sourceContainer.isReference = true;
   }
}
