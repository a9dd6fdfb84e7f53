/*
 * Marks an entity as a player's and carries its game mode, per-world saved data, page manager and
 * HUD manager. Callers never set the reference and world: the nested ReferenceSystem writes them
 * when the entity enters a store and clears them when it leaves, so both are null outside a store.
 * Because clone returns the same instance, every copy shares these managers and fields.
 */
package com.hypixel.hytale.server.core.entity.entities;

import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.component.Component;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.RefSystem;
import com.hypixel.hytale.protocol.GameMode;
import com.hypixel.hytale.server.core.entity.entities.player.data.PlayerConfigData;
import com.hypixel.hytale.server.core.entity.entities.player.hud.HudManager;
import com.hypixel.hytale.server.core.entity.entities.player.pages.PageManager;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The component of a player's entity: game mode, saved per-player data, open page and HUD, and the
 * entity and world the player is in while it is in a store.
 */
public class Player implements Component<EntityStore> {
   @Nonnull
   private final PlayerConfigData playerConfigData = new PlayerConfigData();
   @Nonnull
   private final PageManager pageManager = new PageManager();
   @Nonnull
   private final HudManager hudManager = new HudManager();
   /**
    * New players start in Adventure; no code in this class changes it.
    */
   @Nonnull
   private GameMode gameMode = GameMode.Adventure;
   @Nullable
   private Ref<EntityStore> reference;
   /**
    * Taken from the store's external data when the entity is added, so it is the world whose store
    * holds the entity.
    */
   @Nullable
   private World world;

   @Nonnull
   public static ComponentType<EntityStore, Player> getComponentType() {
      return EntityModule.get().getPlayerComponentType();
   }

   @Nonnull
   public GameMode getGameMode() {
      return this.gameMode;
   }

   @Nonnull
   public PlayerConfigData getPlayerConfigData() {
      return this.playerConfigData;
   }

   @Nonnull
   public PageManager getPageManager() {
      return this.pageManager;
   }

   @Nonnull
   public HudManager getHudManager() {
      return this.hudManager;
   }

   /**
    * The player's entity, or null while it is in no store.
    */
   @Nullable
   public Ref<EntityStore> getReference() {
      return this.reference;
   }

   @Nullable
   public World getWorld() {
      return this.world;
   }

   /**
    * The copy is the same player: a player's entity is never cloned into a second one.
    */
   @Nonnull
   @Override
   public Player clone() {
      return this;
   }

   /**
    * Keeps each player's reference and world in step with the store it is in.
    */
   public static class ReferenceSystem extends RefSystem<EntityStore> {
      @Nonnull
      @Override
      public Query<EntityStore> getQuery() {
         return Player.getComponentType();
      }

      @Override
      public void onEntityAdded(
         @Nonnull Ref<EntityStore> ref, @Nonnull AddReason reason, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         // The query matches only entities with a Player component, so this lookup is expected to
         // find one.
         Player player = commandBuffer.getComponent(ref, Player.getComponentType());
         player.reference = ref;
         player.world = store.getExternalData().getWorld();
      }

      @Override
      public void onEntityRemove(
         @Nonnull Ref<EntityStore> ref, @Nonnull RemoveReason reason, @Nonnull Store<EntityStore> store, @Nonnull CommandBuffer<EntityStore> commandBuffer
      ) {
         Player player = commandBuffer.getComponent(ref, Player.getComponentType());
         // Cleared for every removal reason, so code that keeps a Player must check getReference
         // and getWorld for null afterwards.
         player.reference = null;
         player.world = null;
      }
   }
}
