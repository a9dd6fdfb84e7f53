/*
 * Holds the ChunkSection being unloaded and a flag for whether its keep-alive restarts; cancelling
 * the unload comes from CancellableEcsEvent.
 */
package com.hypixel.hytale.server.core.universe.world.events.ecs;

import com.hypixel.hytale.component.system.CancellableEcsEvent;
import com.hypixel.hytale.server.core.universe.world.chunk.section.ChunkSection;

import javax.annotation.Nonnull;

/**
 * Invoked on a section about to unload. Cancelling keeps it loaded; with {@link #setResetKeepAlive} its keep-alive
 * countdown also starts over.
 */
public class SectionUnloadEvent extends CancellableEcsEvent {
   @Nonnull
   private final ChunkSection chunkSection;
   /**
    * False unless a listener asks for a reset; it only has an effect together with cancelling.
    */
   private boolean resetKeepAlive;

   public SectionUnloadEvent(@Nonnull ChunkSection chunkSection) {
      this.chunkSection = chunkSection;
   }

   public boolean willResetKeepAlive() {
      return this.resetKeepAlive;
   }
}
