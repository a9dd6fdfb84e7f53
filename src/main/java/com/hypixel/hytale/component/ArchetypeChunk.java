/*
 * Stores the entities of one archetype under one parent in parallel arrays: refs holds each row's
 * Ref, and columns holds one array per component type, so a row index reaches an entity's
 * components directly. add appends a row and writes the chunk and row back into the Ref. remove
 * swaps the last row into the gap and fixes that entity's Ref, so rows stay packed from 0 to size
 * minus 1. The package-private mutators leave validation to their callers.
 */
package com.hypixel.hytale.component;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The entities of one store that share an archetype and a parent, stored column by column. Rows are dense: removing
 * an entity moves the last one into its row.
 */
public final class ArchetypeChunk<ECS_TYPE> {
   @Nonnull
   private final Archetype<ECS_TYPE> archetype;
   @Nullable
   private final Ref<ECS_TYPE> parent;
   @Nonnull
   private Ref<ECS_TYPE>[] refs;
   /**
    * One column per type index of the archetype, null for types it does not have.
    */
   @Nonnull
   private final Component<ECS_TYPE>[][] columns;
   private int size;

   @SuppressWarnings("unchecked")
   ArchetypeChunk(@Nonnull Archetype<ECS_TYPE> archetype, @Nullable Ref<ECS_TYPE> parent) {
      this.archetype = archetype;
      this.parent = parent;
      this.refs = new Ref[4];
      // Sized by the archetype's length, so a component type index is also the column index.
      this.columns = new Component[archetype.length()][];

      for (int i = 0; i < this.columns.length; i++) {
         if (archetype.get(i) != null) {
            // Created with the same starting count, 4, as refs. add grows refs and every column
            // together and relies on them having one length.
            this.columns[i] = Holder.newArray(4);
         }
      }
   }

   @Nonnull
   public Archetype<ECS_TYPE> getArchetype() {
      return this.archetype;
   }

   /**
    * The parent entity of every entity here, or null for root entities.
    */
   @Nullable
   public Ref<ECS_TYPE> getParent() {
      return this.parent;
   }

   public int size() {
      return this.size;
   }

   /**
    * The ref of the entity in this row; null for the stand-in chunk of an event on a holder.
    */
   public Ref<ECS_TYPE> getReferenceTo(int index) {
      // Checks against size, not the array length, so empty slots past the last entity are never
      // handed out.
      if (index < 0 || index >= this.size) {
         throw new IndexOutOfBoundsException(index);
      }

      return this.refs[index];
   }

   @Nullable
   @SuppressWarnings("unchecked")
   public <T extends Component<ECS_TYPE>> T getComponent(int index, @Nonnull ComponentType<ECS_TYPE, T> componentType) {
      if (index < 0 || index >= this.size) {
         throw new IndexOutOfBoundsException(index);
      }

      // Returns null when the archetype lacks the type, because that column is null.
      return this.archetype.contains(componentType) ? (T)this.columns[componentType.getIndex()][index] : null;
   }

   /**
    * Adds an entity with the holder's components (the holder's archetype must be this chunk's) and returns its row.
    */
   int add(@Nullable Ref<ECS_TYPE> ref, @Nonnull Holder<ECS_TYPE> holder) {
      if (this.size == this.refs.length) {
         // Doubles the capacity: 4, 8, 16 rows. Every column is copied to the same length so the
         // new row exists in all of them.
         int capacity = this.size * 2;
         this.refs = Arrays.copyOf(this.refs, capacity);

         for (int i = 0; i < this.columns.length; i++) {
            if (this.columns[i] != null) {
               this.columns[i] = Arrays.copyOf(this.columns[i], capacity);
            }
         }
      }

      int row = this.size++;
      this.refs[row] = ref;

      for (int i = 0; i < this.columns.length; i++) {
         if (this.columns[i] != null) {
            // Stores the holder's component objects themselves, so the holder and the chunk refer
            // to the same instances.
            this.columns[i][row] = holder.getComponentAt(i);
         }
      }

      if (ref != null) {
         // Keeps the Ref pointing at its current place; remove updates the row when entities move.
         // A null ref has nothing to update.
         ref.chunk = this;
         ref.row = row;
      }

      return row;
   }

   /**
    * Moves the entity in this row out into the holder, and the last entity into its row.
    */
   void remove(int row, @Nonnull Holder<ECS_TYPE> into) {
      // Example: with size 5, removing row 1 sets last to 4. Row 4's components and ref move to
      // row 1, slot 4 is cleared, and the moved entity's Ref gets row 1.
      int last = --this.size;

      for (int i = 0; i < this.columns.length; i++) {
         Component<ECS_TYPE>[] column = this.columns[i];
         if (column != null) {
            into.putUnchecked(this.archetype.get(i), column[row]);
            column[row] = column[last];
            // Clearing the old last slot drops the chunk's extra reference to the moved component.
            column[last] = null;
         }
      }

      this.refs[row] = this.refs[last];
      this.refs[last] = null;
      // When the removed row was the last one there is nothing to move. The removed entity's own
      // Ref is left untouched here.
      if (row != last && this.refs[row] != null) {
         this.refs[row].row = row;
      }
   }

   /**
    * Replaces one component of the entity in this row; the type must be in the archetype.
    */
   void set(int row, @Nonnull ComponentType<ECS_TYPE, ?> componentType, @Nonnull Component<ECS_TYPE> component) {
      // There is no bounds or type check; a type outside the archetype reaches a null column.
      this.columns[componentType.getIndex()][row] = component;
   }

   /**
    * Copies the entity in this row into the holder (the components themselves, not clones).
    */
   void copyTo(int row, @Nonnull Holder<ECS_TYPE> into) {
      // Changes made to these objects through the holder also show in the chunk, so a caller that
      // needs independent data must clone them.
      for (int i = 0; i < this.columns.length; i++) {
         if (this.columns[i] != null) {
            into.putUnchecked(this.archetype.get(i), this.columns[i][row]);
         }
      }
   }
}
