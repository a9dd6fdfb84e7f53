/*
 * Tracks a chunk column's x and z, its ChunkFlag set, a counter of ticking sections, and the save
 * state that Savable requires. The save state has two parts: needsSaving, which markNeedsSaving
 * sets and consumeNeedsSaving reads and clears in one atomic step, and a separate volatile saving
 * flag. Only the flags and the position carry over into a clone.
 */
package com.hypixel.hytale.server.core.universe.world.chunk;

import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.common.collection.Flags;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.math.util.ChunkUtil;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.Savable;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;

/**
 * The component that makes an entity a chunk column: its position, state flags, the count of its ticking sections,
 * and whether the column itself must be saved. The position is not saved; loaders set it with {@link #load}.
 */
public class WorldChunk implements Component<ChunkStore>, Savable {
   @Nonnull
   public static final BuilderCodec<WorldChunk> CODEC = BuilderCodec.builder(WorldChunk.class, WorldChunk::new).build();
   @Nonnull
   private final Flags<ChunkFlag> flags;
   private int x;
   private int z;
   /**
    * Changes only through adjustTickingSections. It starts at 0, and nothing keeps it at or above
    * 0.
    */
   private final AtomicInteger tickingSections = new AtomicInteger();
   private final AtomicBoolean needsSaving = new AtomicBoolean();
   private volatile boolean saving;

   /**
    * Position is 0, 0 until load sets the real coordinates.
    */
   public WorldChunk() {
      this(new Flags<>(), 0, 0);
   }

   public WorldChunk(@Nonnull Flags<ChunkFlag> flags, int x, int z) {
      this.flags = flags;
      this.x = x;
      this.z = z;
   }

   @Nonnull
   public static ComponentType<ChunkStore, WorldChunk> getComponentType() {
      return ChunkStore.WORLD_CHUNK;
   }

   public void load(int x, int z) {
      this.x = x;
      this.z = z;
   }

   public int getX() {
      return this.x;
   }

   public int getZ() {
      return this.z;
   }

   /**
    * Derived from the current x and z on each call, so the result changes after load.
    */
   public long getIndex() {
      return ChunkUtil.indexChunk(this.x, this.z);
   }

   public boolean is(@Nonnull ChunkFlag flag) {
      return this.flags.is(flag);
   }

   public void setFlag(@Nonnull ChunkFlag flag, boolean value) {
      this.flags.set(flag, value);
   }

   /**
    * Returns the new count of sections of this column that tick.
    */
   public int adjustTickingSections(int delta) {
      return this.tickingSections.addAndGet(delta);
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
      // getAndSet reads and clears in one step. A mark set concurrently is either returned here or
      // stays set for the next call.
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
   public WorldChunk clone() {
      // The flags are copied one at a time into a new Flags, so the copy does not share the set.
      // tickingSections, needsSaving and saving are not copied; they start at 0, false and false.
      WorldChunk copy = new WorldChunk(new Flags<>(), this.x, this.z);
      for (ChunkFlag flag : ChunkFlag.values()) {
         copy.setFlag(flag, this.is(flag));
      }

      return copy;
   }

   @Nonnull
   @Override
   public String toString() {
      return "WorldChunk(" + this.x + ", " + this.z + ")";
   }
}
