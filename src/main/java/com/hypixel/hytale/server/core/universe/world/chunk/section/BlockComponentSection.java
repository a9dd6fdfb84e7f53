/*
 * Tracks the block entities of one section by block index. It holds a stored holder and a live
 * reference per index, plus lazily created sets of indexes to write (dirty) and to delete
 * (removed). A save takes both sets and may hand them back on failure. Marking an index dirty
 * clears its tombstone and tombstoning clears its dirty mark, so an index is never in both sets.
 * The set and restore methods are synchronized and share that lock. The needsSaving flag is set on
 * every mark but is kept apart from the sets.
 */
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.Savable;

import it.unimi.dsi.fastutil.shorts.Short2ObjectMap;
import it.unimi.dsi.fastutil.shorts.Short2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.shorts.ShortOpenHashSet;
import it.unimi.dsi.fastutil.shorts.ShortSet;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The block entities of one section, by block index: stored holders, references to the live ones, and which indexes
 * changed (dirty) or were deleted (removed) since the last save.
 */
public class BlockComponentSection implements Component<ChunkStore>, Savable {
   /**
    * Keys are block indexes cast to short; with 32768 blocks per section, indexes 0 to 32767 all
    * fit.
    */
   private final Short2ObjectOpenHashMap<Holder<ChunkStore>> blockHolders = new Short2ObjectOpenHashMap<>();
   private final Short2ObjectOpenHashMap<Ref<ChunkStore>> blockReferences = new Short2ObjectOpenHashMap<>();
   /**
    * Stays null until the first mark and becomes null again when a save takes it.
    */
   @Nullable
   private ShortSet dirtyBlocks;
   @Nullable
   private ShortSet removedBlocks;
   /**
    * Raised by every dirty or removal mark and cleared only by consumeNeedsSaving.
    */
   private final AtomicBoolean needsSaving = new AtomicBoolean();
   private volatile boolean saving;

   @Nonnull
   public static ComponentType<ChunkStore, BlockComponentSection> getComponentType() {
      return ChunkStore.BLOCK_COMPONENT_SECTION;
   }

   @Nonnull
   public Short2ObjectMap<Holder<ChunkStore>> getBlockHolders() {
      return this.blockHolders;
   }

   @Nullable
   public Holder<ChunkStore> getBlockHolder(int index) {
      return this.blockHolders.get((short)index);
   }

   @Nullable
   public Ref<ChunkStore> getBlockReference(int index) {
      return this.blockReferences.get((short)index);
   }

   /**
    * A new block entity at {@code index}; it is saved at the next save.
    */
   public synchronized void addBlockHolder(int index, @Nonnull Holder<ChunkStore> holder) {
      this.blockHolders.put((short)index, holder);
      this.markBlockNeedsSaving(index);
   }

   /**
    * A block entity read from storage: nothing to save.
    */
   public void loadBlockHolder(short index, @Nonnull Holder<ChunkStore> holder) {
      this.blockHolders.put(index, holder);
   }

   @Nullable
   public synchronized Holder<ChunkStore> removeBlockHolder(int index) {
      // Only drops the holder; it neither records a tombstone nor changes the dirty set, so the
      // deletion reaches storage only through tombstoneBlock.
      return this.blockHolders.remove((short)index);
   }

   /**
    * The live block entities, by block index.
    */
   @Nonnull
   public Short2ObjectMap<Ref<ChunkStore>> getBlockReferences() {
      return this.blockReferences;
   }

   /**
    * The live block entity at {@code index}.
    */
   public void addBlockReference(int index, @Nonnull Ref<ChunkStore> reference) {
      this.blockReferences.put((short)index, reference);
   }

   public void removeBlockReference(int index, @Nonnull Ref<ChunkStore> reference) {
      // The two-argument remove drops the entry only while it still maps to this reference, so a
      // newer reference at the same index survives.
      this.blockReferences.remove((short)index, reference);
   }

   /**
    * The block entity is deleted from storage at the next save.
    */
   public synchronized void tombstoneBlock(short index) {
      if (this.removedBlocks == null) {
         this.removedBlocks = new ShortOpenHashSet();
      }

      this.removedBlocks.add(index);
      // Keeps the two sets disjoint: a block deleted after being marked dirty must not also be
      // written.
      if (this.dirtyBlocks != null) {
         this.dirtyBlocks.remove(index);
      }

      this.markNeedsSaving();
   }

   public synchronized void markBlockNeedsSaving(int index) {
      if (this.dirtyBlocks == null) {
         this.dirtyBlocks = new ShortOpenHashSet();
      }

      this.dirtyBlocks.add((short)index);
      // A block marked dirty after a tombstone is written again rather than deleted.
      if (this.removedBlocks != null) {
         this.removedBlocks.remove((short)index);
      }

      this.markNeedsSaving();
   }

   public synchronized void markAllBlocksNeedsSaving() {
      // Iterating over the holders while marking is sound because markBlockNeedsSaving never
      // changes blockHolders, and the lock is reentrant.
      for (short index : this.blockHolders.keySet()) {
         this.markBlockNeedsSaving(index);
      }
   }

   /**
    * Hands the dirty indexes to a save, or null when there are none.
    */
   @Nullable
   public synchronized ShortSet takeDirtyBlocks() {
      ShortSet taken = this.dirtyBlocks;
      // Swapping in null means marks made during the save go into a fresh set instead of the one
      // being written.
      this.dirtyBlocks = null;
      return taken;
   }

   @Nullable
   public synchronized ShortSet takeRemovedBlocks() {
      ShortSet taken = this.removedBlocks;
      this.removedBlocks = null;
      return taken;
   }

   /**
    * Gives back what a failed save took, without undoing changes made since: a removal made since wins over an old
    * dirty mark, and a dirty mark made since wins over an old removal.
    */
   public synchronized void restoreSaveFailure(@Nullable ShortSet dirty, @Nullable ShortSet removed) {
      if (dirty != null) {
         for (short index : dirty) {
            // Example: a save took dirty {5}, then index 5 was tombstoned; 5 is skipped here, so
            // the deletion still wins.
            if (this.removedBlocks == null || !this.removedBlocks.contains(index)) {
               this.markBlockNeedsSaving(index);
            }
         }
      }

      if (removed != null) {
         for (short index : removed) {
            // Example: index 7 was taken as removed, then re-added and marked dirty; the tombstone
            // is not restored, so 7 is written.
            if (this.dirtyBlocks == null || !this.dirtyBlocks.contains(index)) {
               this.tombstoneBlock(index);
            }
         }
      }
   }

   /**
    * A copy of the block entity at {@code index}: from its live entity if it has one, else from the stored holder.
    */
   @Nullable
   public Holder<ChunkStore> copyBlockHolder(int index) {
      Ref<ChunkStore> reference = this.getBlockReference(index);
      // A reference that is no longer valid falls back to the stored holder.
      if (reference != null && reference.isValid()) {
         return reference.getStore().copySerializableEntity(reference);
      } else {
         Holder<ChunkStore> holder = this.getBlockHolder(index);
         return holder == null ? null : holder.clone();
      }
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
      // getAndSet clears the flag atomically, so a mark raised just after this call survives for
      // the next save.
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
   public synchronized BlockComponentSection clone() {
      BlockComponentSection copy = new BlockComponentSection();
      // Only the holders are copied, each cloned; the copy starts with no references, no dirty or
      // removed sets, and both save flags false.
      this.blockHolders.short2ObjectEntrySet().forEach(e -> copy.blockHolders.put(e.getShortKey(), e.getValue().clone()));
      return copy;
   }
}
