/*
 * Holds the entity's slot index, which decides validity and is volatile so other threads see it
 * change. Beside it are chunk and row, which locate the components and are read off the owning
 * thread only under the store's lock.
 */
package com.hypixel.hytale.component;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A handle on one entity of a {@link Store}. It is valid from the moment the entity is added until it is removed; a
 * ref handed out by a command buffer becomes valid when the buffer is applied. Refs compare by identity.
 */
public final class Ref<ECS_TYPE> {
   @Nonnull
   private final Store<ECS_TYPE> store;
   /**
    * The entity's slot in the store, or -1 while the entity is not in it.
    */
   private volatile int index = -1;
   /**
    * Where the entity's components are; maintained by the store on its own thread.
    */
   @Nullable
   ArchetypeChunk<ECS_TYPE> chunk;
   /**
    * The entity's row inside chunk; meaningful only while chunk is set.
    */
   int row;

   Ref(@Nonnull Store<ECS_TYPE> store) {
      this.store = store;
   }

   @Nonnull
   public Store<ECS_TYPE> getStore() {
      return this.store;
   }

   /**
    * The entity's slot number, stable while the entity is in the store; another entity may take it after removal.
    */
   public int getIndex() {
      return this.index;
   }

   public boolean isValid() {
      return this.index >= 0;
   }

   void setIndex(int index) {
      // Package-private: only the store assigns a slot or marks the ref invalid with -1.
      this.index = index;
   }

   @Nonnull
   @Override
   public String toString() {
      return "Ref{" + this.index + "}";
   }
}
