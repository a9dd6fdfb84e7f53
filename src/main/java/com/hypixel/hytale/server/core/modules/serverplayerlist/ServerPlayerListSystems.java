/*
 * Keeps the server player list in step with player entities through two ECS systems. The ticking
 * system visits each entity that has both a PlayerRef and a Nameplate and, when the nameplate
 * reports its colour as outdated, sends that player's list entry out again through the
 * ServerPlayerListModule singleton. The change system watches the Spectating component on Player
 * entities and rebroadcasts the entry with a spectating flag of true when the component is added
 * and false when it is removed.
 */
package com.hypixel.hytale.server.core.modules.serverplayerlist;

import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefChangeSystem;
import com.hypixel.hytale.component.system.tick.EntityTickingSystem;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.nameplate.Nameplate;
import com.hypixel.hytale.server.core.modules.entity.component.Spectating;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

public class ServerPlayerListSystems {
   public static class OnNameplateColorChange extends EntityTickingSystem<EntityStore> {
      private final ComponentType<EntityStore, PlayerRef> playerRefComponentType = PlayerRef.getComponentType();
      private final ComponentType<EntityStore, Nameplate> nameplateComponentType = Nameplate.getComponentType();
      private final Query<EntityStore> query;

      public OnNameplateColorChange() {
         // Field initializers run before the constructor body, so both component types are already
         // resolved when the query is built here, once per system instance.
         this.query = Query.and(this.playerRefComponentType, this.nameplateComponentType);
      }

      @Nonnull
      public Query<EntityStore> getQuery() {
         return this.query;
      }

      public void tick(
         float dt,
         int index,
         @Nonnull ArchetypeChunk<EntityStore> archetypeChunk,
         @Nonnull Store<EntityStore> store,
         @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         Nameplate nameplateComponent = archetypeChunk.getComponent(index, this.nameplateComponentType);

         // Cannot fail for matching entities because the query requires Nameplate; like all
         // asserts it only runs with assertions enabled.
         assert nameplateComponent != null;

         // Rebroadcast the list entry only when the nameplate colour was flagged as outdated
         if (nameplateComponent.consumeColorOutdated()) {
            // PlayerRef is read only inside the branch, so entities whose colour is current cost
            // one component lookup per tick.
            PlayerRef playerRefComponent = archetypeChunk.getComponent(index, this.playerRefComponentType);

            assert playerRefComponent != null;

            ServerPlayerListModule.get().broadcastListEntry(playerRefComponent);
         }
      }
   }

   public static class OnSpectatingChange extends RefChangeSystem<EntityStore, Spectating> {
      private final ComponentType<EntityStore, Spectating> spectatingComponentType = Spectating.getComponentType();

      @Nonnull
      public Query<EntityStore> getQuery() {
         // A component type doubles as a query here, so only entities carrying the Player
         // component trigger the callbacks below.
         return Player.getComponentType();
      }

      @Nonnull
      public ComponentType<EntityStore, Spectating> componentType() {
         return this.spectatingComponentType;
      }

      public void onComponentAdded(
         @Nonnull Ref<EntityStore> ref,
         @Nonnull Spectating component,
         @Nonnull Store<EntityStore> store,
         @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         broadcast(ref, true, commandBuffer);
      }

      /**
       * Left empty, so replacing one Spectating value with another sends nothing; the broadcast
       * flag only changes when the component appears or disappears.
       */
      public void onComponentSet(
         @Nonnull Ref<EntityStore> ref,
         Spectating oldComponent,
         @Nonnull Spectating newComponent,
         @Nonnull Store<EntityStore> store,
         @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
      }

      public void onComponentRemoved(
         @Nonnull Ref<EntityStore> ref,
         @Nonnull Spectating component,
         @Nonnull Store<EntityStore> store,
         @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         broadcast(ref, false, commandBuffer);
      }

      /**
       * The PlayerRef is read through the command buffer and the broadcast is skipped when it is
       * absent, because the query guarantees a Player component but not a PlayerRef.
       */
      private static void broadcast(@Nonnull Ref<EntityStore> ref, boolean spectating, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
         PlayerRef playerRefComponent = commandBuffer.getComponent(ref, PlayerRef.getComponentType());
         if (playerRefComponent != null) {
            ServerPlayerListModule.get().broadcastListEntry(playerRefComponent, spectating);
         }
      }
   }
}
