/*
 * Carries a column holder, its WorldChunk, whether the column was just generated and a start time
 * to the listeners that run before the column enters the store. Every field except didLog is fixed
 * at construction; didLog is the one value listeners write back.
 */
package com.hypixel.hytale.server.core.universe.world.events;

import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.event.IEvent;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.chunk.WorldChunk;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

/**
 * Dispatched (keyed by world name) off the world thread for a column holder just loaded or generated, before its
 * entity is added. A listener that logs its own timing calls {@link #setDidLog}.
 */
public class ChunkPreLoadProcessEvent implements IEvent<String> {
   @Nonnull
   private final World world;
   @Nonnull
   private final Holder<ChunkStore> holder;
   @Nonnull
   private final WorldChunk worldChunk;
   /**
    * True for a column generated now, false for one loaded from storage.
    */
   private final boolean newlyGenerated;
   /**
    * A start timestamp given by the creator, for listeners that time the work done since then.
    */
   private final long startNanos;
   /**
    * False until a listener sets it; nothing here resets it.
    */
   private boolean didLog;

   public ChunkPreLoadProcessEvent(
      @Nonnull World world, @Nonnull Holder<ChunkStore> holder, @Nonnull WorldChunk worldChunk, boolean newlyGenerated, long startNanos
   ) {
      this.world = world;
      this.holder = holder;
      this.worldChunk = worldChunk;
      this.newlyGenerated = newlyGenerated;
      this.startNanos = startNanos;
   }

   @Nonnull
   public World getWorld() {
      return this.world;
   }

   @Nonnull
   public Holder<ChunkStore> getHolder() {
      return this.holder;
   }

   public boolean isNewlyGenerated() {
      return this.newlyGenerated;
   }

   public long getStartNanos() {
      return this.startNanos;
   }

   public boolean didLog() {
      return this.didLog;
   }

   public void setDidLog(boolean didLog) {
      this.didLog = didLog;
   }
}
