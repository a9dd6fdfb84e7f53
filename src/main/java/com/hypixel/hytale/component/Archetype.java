/*
 * Describes which component types an entity has, as a sparse array indexed by each type's registry
 * index, and doubles as a query over other archetypes. Stores and chunks derive new archetypes
 * with add and remove when an entity gains or loses a component; both return this when nothing
 * changes. Because remove trims trailing empty slots, two archetypes with the same types always
 * have the same array, which is what equals and hashCode compare.
 */
package com.hypixel.hytale.component;

import com.hypixel.hytale.component.query.Query;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The set of component types an entity has. Immutable: adding or removing a type gives another archetype. As a query
 * it selects the archetypes that contain all of its types, so the empty archetype selects every entity.
 */
public final class Archetype<ECS_TYPE> implements Query<ECS_TYPE> {
   /**
    * Shared by every ECS_TYPE through an unchecked cast. It holds no types, so no element of the
    * wrong kind can ever be read from it.
    */
   private static final Archetype<?> EMPTY = new Archetype<>(new ComponentType[0]);
   /**
    * Indexed by component type index; null where the type is absent.
    */
   @Nonnull
   private final ComponentType<ECS_TYPE, ?>[] types;

   private Archetype(@Nonnull ComponentType<ECS_TYPE, ?>[] types) {
      this.types = types;
   }

   @Nonnull
   @SuppressWarnings("unchecked")
   public static <ECS_TYPE> Archetype<ECS_TYPE> empty() {
      return (Archetype<ECS_TYPE>)EMPTY;
   }

   public boolean contains(@Nonnull ComponentType<ECS_TYPE, ?> componentType) {
      int index = componentType.getIndex();
      // Compares by identity at the type's own slot. The bounds check covers types whose index is
      // higher than any held here.
      return index < this.types.length && this.types[index] == componentType;
   }

   /**
    * True if the entity would be saved: it is not marked {@link NonSerialized} and has a type with a codec.
    */
   public boolean hasSerializableComponents(@Nonnull ComponentRegistry.Data<ECS_TYPE> data) {
      // NonSerialized marks the whole entity as not saved, whatever its other types are.
      if (this.contains(data.getRegistry().getNonSerializedComponentType())) {
         return false;
      }

      for (ComponentType<ECS_TYPE, ?> type : this.types) {
         if (type != null && data.isSerializable(type)) {
            return true;
         }
      }

      return false;
   }

   @Override
   public boolean test(@Nonnull Archetype<ECS_TYPE> archetype) {
      // Every type of this archetype must be in the other one. Extra types there are allowed,
      // which is why the empty archetype matches everything.
      for (ComponentType<ECS_TYPE, ?> type : this.types) {
         if (type != null && !archetype.contains(type)) {
            return false;
         }
      }

      return true;
   }

   /**
    * The highest type index plus one; the length of a table indexed by type index that fits every type here.
    */
   int length() {
      return this.types.length;
   }

   @Nullable
   ComponentType<ECS_TYPE, ?> get(int index) {
      return index < this.types.length ? this.types[index] : null;
   }

   @Nonnull
   Archetype<ECS_TYPE> add(@Nonnull ComponentType<ECS_TYPE, ?> componentType) {
      if (this.contains(componentType)) {
         return this;
      }

      int index = componentType.getIndex();
      // Grows the copy with null slots up to the new index when needed. Example: with types at 0
      // and 1, adding index 4 gives a length-5 array whose slots 2 and 3 are null.
      ComponentType<ECS_TYPE, ?>[] types = Arrays.copyOf(this.types, Math.max(this.types.length, index + 1));
      types[index] = componentType;
      return new Archetype<>(types);
   }

   @Nonnull
   Archetype<ECS_TYPE> remove(@Nonnull ComponentType<ECS_TYPE, ?> componentType) {
      if (!this.contains(componentType)) {
         return this;
      }

      ComponentType<ECS_TYPE, ?>[] types = this.types.clone();
      types[componentType.getIndex()] = null;
      int length = types.length;

      // Trims trailing nulls so the result equals an archetype built by adding the same types.
      // Example: with types at 0 and 3, removing 3 leaves an array of length 1, not 4.
      while (length > 0 && types[length - 1] == null) {
         length--;
      }

      return length == 0 ? empty() : new Archetype<>(Arrays.copyOf(types, length));
   }

   @Override
   public boolean equals(Object o) {
      return this == o || o instanceof Archetype<?> other && Arrays.equals(this.types, other.types);
   }

   @Override
   public int hashCode() {
      return Arrays.hashCode(this.types);
   }

   @Nonnull
   @Override
   public String toString() {
      StringBuilder sb = new StringBuilder("Archetype[");

      for (ComponentType<ECS_TYPE, ?> type : this.types) {
         if (type != null) {
            // "Archetype[" is ten characters, so a separator is added only once a first name has
            // been appended.
            sb.append(sb.length() > 10 ? ", " : "").append(type.getTypeClass().getSimpleName());
         }
      }

      return sb.append(']').toString();
   }
}
