/*
 * Keeps the entities of one chunk section in two forms: stored holders while the section is
 * outside the chunk store, and references to live entities once it is in. EntitySystem moves the
 * holders into the world's entity store when the section is added and turns the live entities back
 * into holders when it is removed. MemberSystem keeps the reference set right from the entity side
 * as entities come and go. A save swaps out the tombstone set and clears the needs-saving flag,
 * and a failed save hands the tombstones back, so marks made during a save reach the next one.
 */
package com.hypixel.hytale.server.core.universe.world.chunk.section;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.math.util.MathUtil;
import com.hypixel.hytale.server.core.entity.Dirty;
import com.hypixel.hytale.server.core.entity.EntitySavingSystem;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;
import com.hypixel.hytale.server.core.universe.world.storage.Savable;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import it.unimi.dsi.fastutil.objects.ReferenceOpenHashSet;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.joml.Vector3d;

/**
 * The entities of one section: stored holders not yet in the entity store, references to the live ones, and the
 * UUIDs of members to delete from storage at the next save (tombstones).
 */
public class EntitySection implements Component<ChunkStore>, Savable {
   /**
    * Filled only while the section is not in the chunk store: onEntityAdded empties it after
    * adding each holder to the entity store, and onEntityRemove refills it from the live entities.
    */
   @Nonnull
   private final List<Holder<EntityStore>> entityHolders;
   /**
    * Live members, compared by reference identity. onEntityRemove clears it after unloading them,
    * so it is empty whenever entityHolders holds the members.
    */
   @Nonnull
   private final Set<Ref<EntityStore>> entityReferences;
   /**
    * Null means there are no tombstones. A set is made on first use and handed away whole by
    * takeMemberTombstones.
    */
   @Nullable
   private Set<UUID> memberTombstones;
   /**
    * Atomic so consumeNeedsSaving can read and clear the flag in one step; a mark set by another
    * thread after that step stays set for the next save.
    */
   private final AtomicBoolean needsSaving = new AtomicBoolean();
   /**
    * Volatile so a value set on one thread is seen by other threads calling isSaving.
    */
   private volatile boolean saving;

   public EntitySection() {
      this(new ObjectArrayList<>(), new ReferenceOpenHashSet<>());
   }

   public EntitySection(@Nonnull List<Holder<EntityStore>> entityHolders, @Nonnull Set<Ref<EntityStore>> entityReferences) {
      this.entityHolders = entityHolders;
      this.entityReferences = entityReferences;
   }

   @Nonnull
   public static ComponentType<ChunkStore, EntitySection> getComponentType() {
      return ChunkStore.ENTITY_SECTION;
   }

   @Nonnull
   public List<Holder<EntityStore>> getEntityHolders() {
      return this.entityHolders;
   }

   @Nonnull
   public Set<Ref<EntityStore>> getEntityReferences() {
      return this.entityReferences;
   }

   /**
    * The member is deleted from storage at the next save.
    */
   public synchronized void tombstoneMember(@Nonnull UUID uuid) {
      // Created lazily, so a section that never tombstones anyone carries no set.
      if (this.memberTombstones == null) {
         this.memberTombstones = new HashSet<>();
      }

      this.memberTombstones.add(uuid);
      // Marks the section so needsSaving reports it and the tombstone gets written out.
      this.markNeedsSaving();
   }

   /**
    * Hands the tombstones to a save, or null when there are none.
    */
   @Nullable
   public synchronized Set<UUID> takeMemberTombstones() {
      // Swapping in null rather than clearing sends tombstones added during the save into a new
      // set, so they are not lost with the taken one. Because this method and tombstoneMember are
      // both synchronized, no add can fall between the read and the reset.
      Set<UUID> taken = this.memberTombstones;
      this.memberTombstones = null;
      return taken;
   }

   /**
    * Gives back tombstones a failed save took; they are kept for the next save.
    */
   public synchronized void restoreMemberTombstones(@Nonnull Set<UUID> tombstones) {
      if (this.memberTombstones == null) {
         // Copied, so the caller's set is never kept or changed by this section.
         this.memberTombstones = new HashSet<>(tombstones);
      } else {
         // Tombstones added since the take are already here; merging keeps both, and a UUID found
         // in both is stored once.
         this.memberTombstones.addAll(tombstones);
      }

      // Marked again because the save that failed may already have consumed the flag.
      this.markNeedsSaving();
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
      // Returns whether a save was needed and clears the flag in the same step; if two savers call
      // it together, only one of them gets true.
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

   /**
    * The stored holders are copied; live references stay with the original section.
    */
   @Nonnull
   @Override
   public EntitySection clone() {
      ObjectArrayList<Holder<EntityStore>> holders = new ObjectArrayList<>(this.entityHolders.size());
      for (Holder<EntityStore> holder : this.entityHolders) {
         holders.add(holder.clone());
      }

      // The copy gets an empty reference set, since an entity's transform points to only one
      // section.
      return new EntitySection(holders, new ReferenceOpenHashSet<>());
   }

   /**
    * Moves a section's stored entities into the world's entity store as the section is added, each tied to the section
    * (its Dirty marks the section for saving), and unloads them back into holders as the section leaves.
    */
   public static class EntitySystem extends RefSystem<ChunkStore> {
      /**
       * The entity section component type serves as the query, so this system sees every section
       * that has one.
       */
      @Nonnull
      @Override
      public Query<ChunkStore> getQuery() {
         return ChunkStore.ENTITY_SECTION;
      }

      @Override
      public void onEntityAdded(
         @Nonnull Ref<ChunkStore> ref, @Nonnull AddReason reason, @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> commandBuffer
      ) {
         EntitySection section = store.getComponent(ref, ChunkStore.ENTITY_SECTION);
         Store<EntityStore> entityStore = store.getExternalData().getWorld().getEntityStore().getStore();
         for (Holder<EntityStore> holder : section.entityHolders) {
            // Each entity gets a Dirty tied to this section before it is added, so the Dirty is
            // already in place when the entity joins the store.
            holder.putComponent(Dirty.getComponentType(), new Dirty(section, false));
            TransformComponent transform = holder.getComponent(TransformComponent.getComponentType());
            // Setting the section ref before addEntity means MemberSystem.onEntityAdded finds it
            // non-null and skips its position lookup; this loop adds the reference itself instead.
            // A holder without a transform is still added, but its transform does not tie it to
            // the section.
            if (transform != null) {
               transform.setSectionRef(ref);
            }

            Ref<EntityStore> entity = entityStore.addEntity(holder, AddReason.LOAD);
            // A null result adds no reference, and the holder is still dropped by the clear below.
            if (entity != null) {
               section.entityReferences.add(entity);
            }
         }

         // Clearing keeps the two collections apart: while the section is in the store, its
         // members are references and never holders as well.
         section.entityHolders.clear();
      }

      @Override
      public void onEntityRemove(
         @Nonnull Ref<ChunkStore> ref, @Nonnull RemoveReason reason, @Nonnull Store<ChunkStore> store, @Nonnull CommandBuffer<ChunkStore> commandBuffer
      ) {
         EntitySection section = store.getComponent(ref, ChunkStore.ENTITY_SECTION);
         // A copy: each removal takes the entity out of the references (MemberSystem).
         for (Ref<EntityStore> entity : new ObjectArrayList<>(section.entityReferences)) {
            // Refs that are already invalid are skipped, since they have no entity left to turn
            // into a holder.
            if (entity.isValid()) {
               // The holder returned by the removal is kept, so the section's entities survive the
               // unload as stored data.
               section.entityHolders.add(entity.getStore().removeEntity(entity, RemoveReason.UNLOAD));
            }
         }

         // Drops any invalid refs the loop skipped. The valid ones were already taken out by
         // MemberSystem during their removal.
         section.entityReferences.clear();
      }
   }

   /**
    * Ties a saved entity that joins the entity store without a section to the loaded section at its position (it is
    * saved as that section's member), and takes an entity out of its section's live references when it leaves.
    */
   public static class MemberSystem extends RefSystem<EntityStore> {
      /**
       * Runs for every entity with a transform; onEntityAdded narrows this to entities that get
       * saved.
       */
      @Nonnull
      @Override
      public Query<EntityStore> getQuery() {
         return TransformComponent.getComponentType();
      }

      @Override
      public void onEntityAdded(
         @Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         TransformComponent transform = store.getComponent(ref, TransformComponent.getComponentType());
         // Acts only on entities that EntitySavingSystem.QUERY accepts and that no section has
         // claimed yet; entities added by EntitySystem already carry their section ref.
         if (transform.getSectionRef() == null && EntitySavingSystem.QUERY.test(store.getArchetype(ref))) {
            // Flooring rather than casting puts negative positions in the block they are in: x =
            // -0.5 gives block -1, where a cast would give 0.
            Vector3d position = transform.getPosition();
            Ref<ChunkStore> sectionRef = store.getExternalData()
               .getWorld()
               .getChunkStore()
               .getChunkSectionReferenceAtBlock(MathUtil.floor(position.x), MathUtil.floor(position.y), MathUtil.floor(position.z));
            // When no section is loaded at that block, the entity stays without a section.
            if (sectionRef != null && sectionRef.isValid()) {
               transform.setSectionRef(sectionRef);
               // A generated section has no entity section until it holds an entity.
               sectionRef.getStore().ensureAndGetComponent(sectionRef, ChunkStore.ENTITY_SECTION).entityReferences.add(ref);
            }
         }
      }

      @Override
      public void onEntityRemove(
         @Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         // Reads the section ref the entity was tied to, set by either system.
         Ref<ChunkStore> sectionRef = store.getComponent(ref, TransformComponent.getComponentType()).getSectionRef();
         EntitySection section = sectionRef != null && sectionRef.isValid() ? sectionRef.getStore().getComponent(sectionRef, ChunkStore.ENTITY_SECTION) : null;
         // Nothing happens when the entity had no section, when the section is gone, or when the
         // section has no entity section.
         if (section != null) {
            section.entityReferences.remove(ref);
         }
      }
   }
}
