/*
 * Stores an entity's components in an array indexed by component type index, with the archetype
 * recording which slots are in use; every typed read checks the archetype before touching the
 * array. The array only grows in putComponent and is reset by clear. Copies go through putCloned,
 * which calls each component's clone and skips null results. The serializable copy also filters by
 * the registry data and by the NonSerialized marker. The store moves components into and out of
 * holders when entities are added, removed or change archetype.
 */
package com.hypixel.hytale.component;

import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * An entity outside any store: its components by type. It is what is added to a store, what removal hands back, and
 * what is saved and loaded.
 */
public class Holder<ECS_TYPE> {
   @Nonnull
   private Archetype<ECS_TYPE> archetype = Archetype.empty();
   /**
    * Indexed by component type index.
    */
   @Nonnull
   private Component<ECS_TYPE>[] components = newArray(0);

   Holder() {
   }

   @Nonnull
   public Archetype<ECS_TYPE> getArchetype() {
      return this.archetype;
   }

   @Nullable
   @SuppressWarnings("unchecked")
   public <T extends Component<ECS_TYPE>> T getComponent(@Nonnull ComponentType<ECS_TYPE, T> componentType) {
      // Checking the archetype first means an index past the end of the array, or a cleared slot,
      // is never read.
      return this.archetype.contains(componentType) ? (T)this.components[componentType.getIndex()] : null;
   }

   /**
    * Throws if the holder already has a component of this type.
    */
   public <T extends Component<ECS_TYPE>> void addComponent(@Nonnull ComponentType<ECS_TYPE, T> componentType, @Nonnull T component) {
      if (this.archetype.contains(componentType)) {
         throw new IllegalArgumentException("Holder already has " + componentType);
      }

      this.putComponent(componentType, component);
   }

   public <T extends Component<ECS_TYPE>> void putComponent(@Nonnull ComponentType<ECS_TYPE, T> componentType, @Nonnull T component) {
      // Replaces any component already present without complaint; addComponent is the checked
      // variant.
      this.archetype = this.archetype.add(componentType);
      int index = componentType.getIndex();
      // Grows only when the index does not fit, sizing the array by the archetype, which already
      // includes this type.
      if (index >= this.components.length) {
         this.components = Arrays.copyOf(this.components, this.archetype.length());
      }

      this.components[index] = component;
   }

   /**
    * Adds a fresh component of this type if there is none.
    */
   public <T extends Component<ECS_TYPE>> void ensureComponent(@Nonnull ComponentType<ECS_TYPE, T> componentType) {
      this.ensureAndGetComponent(componentType);
   }

   @Nonnull
   public <T extends Component<ECS_TYPE>> T ensureAndGetComponent(@Nonnull ComponentType<ECS_TYPE, T> componentType) {
      T component = this.getComponent(componentType);
      // A missing component is created from the type's supplier and stored, so later calls return
      // that same instance.
      if (component == null) {
         component = componentType.newInstance();
         this.putComponent(componentType, component);
      }

      return component;
   }

   /**
    * Throws if the holder has no component of this type.
    */
   public <T extends Component<ECS_TYPE>> void removeComponent(@Nonnull ComponentType<ECS_TYPE, T> componentType) {
      if (!this.tryRemoveComponent(componentType)) {
         throw new IllegalArgumentException("Holder has no " + componentType);
      }
   }

   public <T extends Component<ECS_TYPE>> boolean tryRemoveComponent(@Nonnull ComponentType<ECS_TYPE, T> componentType) {
      if (!this.archetype.contains(componentType)) {
         return false;
      }

      // The slot is nulled so the holder keeps no reference to the removed component.
      this.components[componentType.getIndex()] = null;
      this.archetype = this.archetype.remove(componentType);
      return true;
   }

   public boolean hasSerializableComponents(@Nonnull ComponentRegistry.Data<ECS_TYPE> data) {
      return this.archetype.hasSerializableComponents(data);
   }

   /**
    * A holder with clones of the components that are saved; empty for an entity marked {@link NonSerialized}.
    */
   @Nonnull
   public Holder<ECS_TYPE> cloneSerializable(@Nonnull ComponentRegistry.Data<ECS_TYPE> data) {
      Holder<ECS_TYPE> copy = new Holder<>();
      // The NonSerialized marker short-circuits the copy: the result is an empty holder.
      if (this.archetype.contains(data.getRegistry().getNonSerializedComponentType())) {
         return copy;
      }

      for (int i = 0; i < this.archetype.length(); i++) {
         ComponentType<ECS_TYPE, ?> type = this.archetype.get(i);
         // Indices for which the archetype returns null are skipped.
         if (type != null && data.isSerializable(type)) {
            copy.putCloned(type, this.components[i]);
         }
      }

      return copy;
   }

   /**
    * A holder with clones of every component.
    */
   @Nonnull
   @Override
   public Holder<ECS_TYPE> clone() {
      Holder<ECS_TYPE> copy = new Holder<>();

      for (int i = 0; i < this.archetype.length(); i++) {
         ComponentType<ECS_TYPE, ?> type = this.archetype.get(i);
         if (type != null) {
            copy.putCloned(type, this.components[i]);
         }
      }

      return copy;
   }

   /**
    * Puts a clone of the component; a component whose clone is null is left out.
    */
   void putCloned(@Nonnull ComponentType<ECS_TYPE, ?> type, @Nonnull Component<ECS_TYPE> component) {
      // NonSerialized and NonTicking return themselves from clone, so a copy shares those marker
      // instances.
      Component<ECS_TYPE> clone = component.clone();
      if (clone != null) {
         this.putUnchecked(type, clone);
      }
   }

   @SuppressWarnings({"unchecked", "rawtypes"})
   void putUnchecked(@Nonnull ComponentType<ECS_TYPE, ?> type, @Nonnull Component<ECS_TYPE> component) {
      // The raw cast lets a wildcard type and a plain component reach putComponent, whose
      // signature ties both to the same T; callers keep them matched.
      this.putComponent((ComponentType)type, component);
   }

   /**
    * The component at a type index, or null.
    */
   @Nullable
   Component<ECS_TYPE> getComponentAt(int index) {
      // Indices past the array's end return null rather than throwing.
      return index < this.components.length ? this.components[index] : null;
   }

   /**
    * Empties the holder, for a holder whose components moved into a store.
    */
   void clear() {
      this.archetype = Archetype.empty();
      // A new empty array replaces the old one, so the holder keeps no references to the moved
      // components.
      this.components = newArray(0);
   }

   @SuppressWarnings("unchecked")
   static <ECS_TYPE> Component<ECS_TYPE>[] newArray(int length) {
      return new Component[length];
   }

   @Nonnull
   @Override
   public String toString() {
      return "Holder{" + this.archetype + "}";
   }
}
