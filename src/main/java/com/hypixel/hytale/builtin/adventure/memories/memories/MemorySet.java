/*
 * Keeps a collection of memories in two insertion-ordered sets, with UnknownMemory entries held
 * apart from the rest so they can be counted separately yet still written back out. addAll sorts a
 * decoded array by type, toArray joins the two sets again, and moveTo merges this set into another
 * and then empties this one. Entries that are equal collapse into one.
 */
package com.hypixel.hytale.builtin.adventure.memories.memories;

import java.util.LinkedHashSet;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public final class MemorySet {
   @Nonnull
   private final Set<Memory> memories = new LinkedHashSet<>();
   @Nonnull
   private final Set<UnknownMemory> unknownMemories = new LinkedHashSet<>();

   public MemorySet() {
   }

   /**
    * Copies the entries of other into new sets, so later changes to either set's collections do
    * not affect the other.
    */
   public MemorySet(@Nonnull MemorySet other) {
      this.memories.addAll(other.memories);
      this.unknownMemories.addAll(other.unknownMemories);
   }

   /**
    * Returns the live set of known memories, so changes to it change this object, and unknown
    * entries are never part of it.
    */
   @Nonnull
   public Set<Memory> getMemories() {
      return this.memories;
   }

   public int getUnknownCount() {
      return this.unknownMemories.size();
   }

   /**
    * A null array is ignored.
    */
   public void addAll(@Nullable Memory[] decoded) {
      if (decoded == null) {
         return;
      }

      for(Memory memory : decoded) {
         if (memory instanceof UnknownMemory unknownMemory) {
            this.unknownMemories.add(unknownMemory);
         } else {
            this.memories.add(memory);
         }
      }
   }

   @Nonnull
   public Memory[] toArray() {
      // Known memories come first in the array, followed by unknown ones.
      Memory[] array = new Memory[this.memories.size() + this.unknownMemories.size()];
      int i = 0;

      for(Memory memory : this.memories) {
         array[i++] = memory;
      }

      for(UnknownMemory memory : this.unknownMemories) {
         array[i++] = memory;
      }

      return array;
   }

   /**
    * Returns true if the target gained at least one entry, and this set is cleared even when
    * nothing was new.
    */
   public boolean moveTo(@Nonnull MemorySet target) {
      boolean changedKnown = target.memories.addAll(this.memories);
      boolean changedUnknown = target.unknownMemories.addAll(this.unknownMemories);
      this.clear();
      return changedKnown || changedUnknown;
   }

   public void clear() {
      this.memories.clear();
      this.unknownMemories.clear();
   }
}
