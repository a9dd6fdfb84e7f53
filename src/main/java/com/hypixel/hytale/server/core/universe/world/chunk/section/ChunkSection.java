/*
 * Marks an entity as one cubic chunk section and holds its fixed x, y, z position and a
 * replaceable reference to its column. It carries the shared save flags through Savable, with
 * needsSaving set at construction and cleared atomically by consumeNeedsSaving. Two countdowns,
 * keepAlive and activeTimer, start full. The poll methods count them down and never go below zero,
 * and the reset methods refill them.
 */
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.Savable;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The component that makes an entity a cubic chunk section: its position, its column, whether it must be saved, and
 * the two countdowns (in unload polls) that stop its ticking and unload it once no player sees it.
 */
public class ChunkSection implements Component<ChunkStore>, Savable {
   /** Polls without a viewer before an unseen section unloads. */
   public static final int KEEP_ALIVE_POLLS = 30;
   /** Polls without a close viewer before a section stops ticking. */
   public static final int ACTIVE_POLLS = 10;
   @Nullable
   private volatile Ref<ChunkStore> chunkColumnReference;
   private final int x;
   private final int y;
   private final int z;
   private final AtomicBoolean needsSaving;
   private volatile boolean saving;
   private volatile boolean keepLoaded;
   /**
    * Starts at KEEP_ALIVE_POLLS, so a new section gets the full grace period.
    */
   private int keepAlive = KEEP_ALIVE_POLLS;
   private int activeTimer = ACTIVE_POLLS;

   public ChunkSection(@Nullable Ref<ChunkStore> chunkColumnReference, int x, int y, int z, boolean needsSaving) {
      this.chunkColumnReference = chunkColumnReference;
      this.x = x;
      this.y = y;
      this.z = z;
      this.needsSaving = new AtomicBoolean(needsSaving);
   }

   @Nonnull
   public static ComponentType<ChunkStore, ChunkSection> getComponentType() {
      return ChunkStore.CHUNK_SECTION;
   }

   public int getX() {
      return this.x;
   }

   public int getY() {
      return this.y;
   }

   public int getZ() {
      return this.z;
   }

   @Nullable
   public Ref<ChunkStore> getChunkColumnReference() {
      return this.chunkColumnReference;
   }

   public void updateChunkColumnReference(@Nullable Ref<ChunkStore> chunkColumnReference) {
      this.chunkColumnReference = chunkColumnReference;
   }

   public boolean shouldKeepLoaded() {
      return this.keepLoaded;
   }

   /**
    * Counts the keep-alive down by {@code pollCount} and returns what is left.
    */
   public int pollKeepAlive(int pollCount) {
      // Clamped at zero: 4 left with pollCount 10 gives 0, not -6, so a reset always restores the
      // full count.
      return this.keepAlive = Math.max(0, this.keepAlive - pollCount);
   }

   public void resetKeepAlive() {
      this.keepAlive = KEEP_ALIVE_POLLS;
   }

   public int pollActiveTimer(int pollCount) {
      // Same clamping as pollKeepAlive, starting from ACTIVE_POLLS.
      return this.activeTimer = Math.max(0, this.activeTimer - pollCount);
   }

   public void resetActiveTimer() {
      this.activeTimer = ACTIVE_POLLS;
   }

   @Override
   public boolean needsSaving() {
      return this.needsSaving.get();
   }

   @Override
   public void markNeedsSaving() {
      this.needsSaving.set(true);
   }

   @Override
   public boolean consumeNeedsSaving() {
      // The flag is cleared in the same atomic step, so a mark that comes after this call is kept
      // for the next save.
      return this.needsSaving.getAndSet(false);
   }

   @Override
   public boolean isSaving() {
      return this.saving;
   }

   @Override
   public void setSaving(boolean saving) {
      this.saving = saving;
   }

   @Nonnull
   @Override
   public ChunkSection clone() {
      // The copy keeps the position, column reference and save flag; its timers start full, and
      // saving and keepLoaded start false.
      return new ChunkSection(this.chunkColumnReference, this.x, this.y, this.z, this.needsSaving());
   }
}
