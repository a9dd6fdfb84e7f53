/*
 * Wraps a reference to one chunk column so generation code can read that column's components
 * without being handed the store. The reference is fixed at construction.
 */
package com.hypixel.hytale.server.core.universe.world.worldgen;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class GenerationContext {
   @Nonnull
   private final Ref<ChunkStore> column;

   public GenerationContext(@Nonnull Ref<ChunkStore> column) {
      this.column = column;
   }

   @Nullable
   public <T extends Component<ChunkStore>> T getColumnComponent(@Nonnull ComponentType<ChunkStore, T> componentType) {
      // The store is looked up through the reference on every call rather than cached. The result
      // may be null, as annotated.
      return this.column.getStore().getComponentConcurrent(this.column, componentType);
   }
}
