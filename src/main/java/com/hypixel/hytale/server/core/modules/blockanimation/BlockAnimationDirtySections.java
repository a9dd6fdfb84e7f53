/*
 * Lets a section be marked many times yet queued once, and lets a later pass take the whole batch
 * in one call.
 */
package com.hypixel.hytale.server.core.modules.blockanimation;

import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Resource;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * The chunk sections whose animation overrides changed since the last replication, each queued once, in order.
 */
public class BlockAnimationDirtySections implements Resource<ChunkStore> {
   @Nonnull
   private final Set<Ref<ChunkStore>> sections = new LinkedHashSet<>();

   public void add(@Nonnull Ref<ChunkStore> sectionRef) {
      this.sections.add(sectionRef);
   }

   /** Returns the queued sections and empties the queue. */
   @Nonnull
   public List<Ref<ChunkStore>> drain() {
      // Copies before clearing, so sections added while the caller walks the returned list land in
      // the next drain instead.
      List<Ref<ChunkStore>> drained = new ArrayList<>(this.sections);
      this.sections.clear();
      return drained;
   }

   @Nonnull
   @Override
   public BlockAnimationDirtySections clone() {
      BlockAnimationDirtySections clone = new BlockAnimationDirtySections();
      clone.sections.addAll(this.sections);
      return clone;
   }
}
