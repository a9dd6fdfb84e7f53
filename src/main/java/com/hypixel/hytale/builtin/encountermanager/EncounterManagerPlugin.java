/*
 * Plugin that registers the EncounterBossBarState component and three entity store systems that
 * drive it through beginTick, applyToPlayer, revertPlayer and forgetPlayer. Every use recomputes
 * the members from the world's player list, keeping only valid refs that belong to this same
 * store. The ticking system applies each encounter to all members. One ref system reverts and
 * forgets every member when an encounter is removed. The other makes every encounter forget a
 * player who is removed.
 */
package com.hypixel.hytale.builtin.encountermanager;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;

/**
 * Encounters: the boss bar state of an encounter entity, applied each tick to the encounter's members, which are the
 * players of its world. When the encounter entity goes, its bar is taken back from every member; when a player goes,
 * every encounter forgets them.
 */
public class EncounterManagerPlugin extends JavaPlugin {
   /**
    * Set by the constructor and returned by get(); null before construction.
    */
   private static EncounterManagerPlugin instance;
   private ComponentType<EntityStore, EncounterBossBarState> encounterBossBarStateComponentType;

   public EncounterManagerPlugin(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   public static EncounterManagerPlugin get() {
      return instance;
   }

   @Override
   protected void setup() {
      // Kept for the getter and captured as the query or component type by all three systems.
      this.encounterBossBarStateComponentType = this.getEntityStoreRegistry().registerComponent(EncounterBossBarState.class, EncounterBossBarState::new);
      ComponentType<EntityStore, EncounterBossBarState> type = this.encounterBossBarStateComponentType;
      this.getEntityStoreRegistry().registerSystem(new TickingSystem<EntityStore>() {
         @Override
         public void tick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
            // Computed once per tick, before any encounter is visited, so all encounters see the
            // same member list during a tick.
            List<Ref<EntityStore>> members = members(store);
            store.forEachChunk(type, (chunk, commandBuffer) -> {
               for (int i = 0; i < chunk.size(); i++) {
                  EncounterBossBarState state = chunk.getComponent(i, type);
                  Ref<EntityStore> encounterRef = chunk.getReferenceTo(i);
                  // beginTick runs once per encounter before its applyToPlayer calls, and it runs
                  // even when there are no members.
                  state.beginTick(store);
                  for (Ref<EntityStore> member : members) {
                     state.applyToPlayer(store, encounterRef, member);
                  }
               }
            });
         }
      });
      this.getEntityStoreRegistry().registerSystem(new RefSystem<EntityStore>() {
         @Override
         public Query<EntityStore> getQuery() {
            // Only removals of entities that carry the boss bar state reach onEntityRemove here.
            return type;
         }

         @Override
         public void onEntityAdded(
            @Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
         ) {
         }

         @Override
         public void onEntityRemove(
            @Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
         ) {
            EncounterBossBarState state = store.getComponent(ref, type);
            // Members are taken as they are at removal time, and each one is reverted before being
            // forgotten. Players no longer in the list get neither call here.
            for (Ref<EntityStore> member : members(store)) {
               state.revertPlayer(store, ref, member);
               state.forgetPlayer(member);
            }
         }
      });
      this.getEntityStoreRegistry().registerSystem(new RefSystem<EntityStore>() {
         @Override
         public Query<EntityStore> getQuery() {
            // Fires for entities with a PlayerRef component.
            return PlayerRef.getComponentType();
         }

         @Override
         public void onEntityAdded(
            @Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
         ) {
         }

         @Override
         public void onEntityRemove(
            @Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
         ) {
            // Every encounter in this store drops the removed player. Only forgetPlayer is called
            // here; revertPlayer is not.
            store.forEachChunk(type, (chunk, buffer) -> {
               for (int i = 0; i < chunk.size(); i++) {
                  chunk.getComponent(i, type).forgetPlayer(ref);
               }
            });
         }
      });
   }

   @Nonnull
   private static List<Ref<EntityStore>> members(@Nonnull Store<EntityStore> store) {
      List<Ref<EntityStore>> members = new ArrayList<>();
      for (PlayerRef playerRef : store.getExternalData().getWorld().getPlayerRefs()) {
         Ref<EntityStore> ref = playerRef.getReference();
         // Keeps a player only if the ref exists, is still valid, and belongs to this exact store
         // instance, compared by reference.
         if (ref != null && ref.isValid() && ref.getStore() == store) {
            members.add(ref);
         }
      }

      return members;
   }

   @Nonnull
   public ComponentType<EntityStore, EncounterBossBarState> getEncounterBossBarStateComponentType() {
      return this.encounterBossBarStateComponentType;
   }
}
