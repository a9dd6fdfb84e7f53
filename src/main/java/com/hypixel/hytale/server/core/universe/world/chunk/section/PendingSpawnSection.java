/*
 * A marker component for chunk section holders that carries no data, with a single shared
 * instance.
 */
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

/**
 * Marks a section holder generated together with its column: it is added as spawned, not loaded, when first
 * requested. It carries no data, so one instance serves all.
 */
public final class PendingSpawnSection implements Component<ChunkStore> {
   /**
    * The registered factory returns this same instance too, so every use is the same object.
    */
   @Nonnull
   public static final PendingSpawnSection INSTANCE = new PendingSpawnSection();

   private PendingSpawnSection() {
   }

   @Nonnull
   public static ComponentType<ChunkStore, PendingSpawnSection> getComponentType() {
      return ChunkStore.PENDING_SPAWN_SECTION;
   }

   @Nonnull
   @Override
   public PendingSpawnSection clone() {
      // Returning itself is enough because there is no state to copy.
      return this;
   }
}
