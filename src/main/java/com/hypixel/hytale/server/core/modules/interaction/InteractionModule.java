/*
 * Setup registers asset stores, codec subtypes, two entity components and two systems, then
 * subscribes to player connects. The stores use loadsAfter so the ones they depend on load first:
 * effects before interactions, interactions before root interactions, and root interactions before
 * input actions and items. A holder system gives every Player entity an InteractionManager when it
 * is added. On connect the player gets the input action table and a handler for chain requests,
 * which resolves the root interaction by index and an optional target by network id before asking
 * the manager to start the chain.
 */
package com.hypixel.hytale.server.core.modules.interaction;

import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.Ref;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.HolderSystem;
import com.hypixel.hytale.protocol.packets.interaction.StartInteractionChain;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.inputaction.InputActionDefinition;
import com.hypixel.hytale.server.core.asset.type.inputaction.InputActionPacketGenerator;
import com.hypixel.hytale.server.core.asset.type.item.config.AbilityKeyword;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.io.handlers.IWorldPacketHandler;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.modules.entitystats.asset.EntityStatType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.RootInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.client.TriggerCooldownInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.client.WieldingInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.OpenCustomUIInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.none.simple.ApplyEffectInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.selector.DonutSelector;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.selector.SelectorType;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.combat.AngledKnockback;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.combat.ForceKnockback;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.combat.Knockback;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.combat.RadialKnockback;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.PlayerRef;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Core plugin for interactions: registers the interaction, root interaction and input action asset
 * stores (and the item, ability keyword and stat type stores that interactions read), the built-in
 * interaction, selector and knockback kinds, and the {@link Interactions} and interaction manager
 * components with the system that runs the managers' chains; gives each player a manager, sends
 * the input actions to each player that connects and starts the chains the player asks for.
 */
public class InteractionModule extends JavaPlugin {
   /**
    * Declares EntityModule as a dependency; NetworkId looks up its component type through
    * EntityModule.
    */
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(InteractionModule.class).depends(EntityModule.class).build();
   /**
    * Set by the constructor, so get returns null until the plugin is constructed; a later
    * construction replaces it.
    */
   private static InteractionModule instance;
   private ComponentType<EntityStore, Interactions> interactionsComponentType;
   private ComponentType<EntityStore, InteractionManager> interactionManagerComponentType;

   public InteractionModule(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   public static InteractionModule get() {
      return instance;
   }

   @Override
   protected void setup() {
      this.register(
         HytaleAssetStore.builder(EntityStatType.class, new IndexedLookupTableAssetMap<>(EntityStatType[]::new))
            .setPath("Entity/Stats")
            .setCodec(EntityStatType.CODEC)
            .setKeyFunction(EntityStatType::getId)
      );
      this.register(
         HytaleAssetStore.builder(Interaction.class, new IndexedLookupTableAssetMap<>(Interaction[]::new))
            .setPath("Item/Interactions")
            .setCodec(Interaction.CODEC)
            .setKeyFunction(Interaction::getId)
            .loadsAfter(EntityEffect.class)
      );
      // Root interactions use an indexed map because requests name them by index:
      // onStartInteractionChain looks one up with the packet's rootInteraction number.
      this.register(
         HytaleAssetStore.builder(RootInteraction.class, new IndexedLookupTableAssetMap<>(RootInteraction[]::new))
            .setPath("Item/RootInteractions")
            .setCodec(RootInteraction.CODEC)
            .setKeyFunction(RootInteraction::getId)
            .loadsAfter(Interaction.class)
      );
      // Only this store is given a packet generator; onPlayerConnect also builds one to send the
      // whole table at once.
      this.register(
         HytaleAssetStore.builder(InputActionDefinition.class, new IndexedLookupTableAssetMap<>(InputActionDefinition[]::new))
            .setPacketGenerator(new InputActionPacketGenerator())
            .setPath("InputActions")
            .setCodec(InputActionDefinition.CODEC)
            .setKeyFunction(InputActionDefinition::getId)
            .loadsAfter(RootInteraction.class)
      );
      this.register(
         HytaleAssetStore.builder(AbilityKeyword.class, new IndexedLookupTableAssetMap<>(AbilityKeyword[]::new))
            .setPath("Item/AbilityKeywords")
            .setCodec(AbilityKeyword.CODEC)
            .setKeyFunction(AbilityKeyword::getId)
      );
      // Items use a DefaultAssetMap, without the integer indexes of the stores above, and load
      // after both root interactions and ability keywords.
      this.register(
         HytaleAssetStore.builder(Item.class, new DefaultAssetMap<>())
            .setPath("Item/Items")
            .setCodec(Item.CODEC)
            .setKeyFunction(Item::getId)
            .loadsAfter(RootInteraction.class, AbilityKeyword.class)
      );
      // Each name is the type tag under which the polymorphic codec decodes the given subclass, so
      // assets written with ApplyEffect, TriggerCooldown, Wielding or OpenCustomUI become these
      // classes.
      this.getCodecRegistry(Interaction.CODEC).register("ApplyEffect", ApplyEffectInteraction.class, ApplyEffectInteraction.CODEC);
      this.getCodecRegistry(Interaction.CODEC).register("TriggerCooldown", TriggerCooldownInteraction.class, TriggerCooldownInteraction.CODEC);
      this.getCodecRegistry(Interaction.CODEC).register("Wielding", WieldingInteraction.class, WieldingInteraction.CODEC);
      this.getCodecRegistry(Interaction.CODEC).register("OpenCustomUI", OpenCustomUIInteraction.class, OpenCustomUIInteraction.CODEC);
      // Selectors and knockbacks get their subtype names the same way, each in its own codec
      // registry.
      this.getCodecRegistry(SelectorType.CODEC).register("Donut", DonutSelector.class, DonutSelector.CODEC);
      this.getCodecRegistry(Knockback.CODEC).register("Angled", AngledKnockback.class, AngledKnockback.CODEC);
      this.getCodecRegistry(Knockback.CODEC).register("Force", ForceKnockback.class, ForceKnockback.CODEC);
      this.getCodecRegistry(Knockback.CODEC).register("Radial", RadialKnockback.class, RadialKnockback.CODEC);
      this.interactionsComponentType = this.getEntityStoreRegistry().registerComponent(Interactions.class, "Interactions", Interactions.CODEC);
      // The supplier always throws, so the store cannot create a manager by default; managers come
      // only from the holder system below, which builds one from the Player component.
      this.interactionManagerComponentType = this.getEntityStoreRegistry().registerComponent(InteractionManager.class, () -> {
         throw new UnsupportedOperationException("InteractionManager has no default value");
      });
      this.getEntityStoreRegistry().registerSystem(new InteractionManager.TickSystem());
      // Read after registration, so the anonymous system captures the registered, non-null type.
      ComponentType<EntityStore, InteractionManager> managerType = this.interactionManagerComponentType;
      this.getEntityStoreRegistry().registerSystem(new HolderSystem<EntityStore>() {
         @Nonnull
         @Override
         public Query<EntityStore> getQuery() {
            // Matches only entities with a Player component, so non-players never get a manager
            // and onStartInteractionChain refuses their requests.
            return Player.getComponentType();
         }

         @Override
         public void onEntityAdd(@Nonnull Holder<EntityStore> holder, @Nonnull AddReason reason, @Nonnull Store<EntityStore> store) {
            // Each player gets its own manager, built from its Player component and a new
            // InteractionSimulationHandler.
            holder.putComponent(managerType, new InteractionManager(holder.getComponent(Player.getComponentType()), new InteractionSimulationHandler()));
         }

         @Override
         public void onEntityRemoved(@Nonnull Holder<EntityStore> holder, @Nonnull RemoveReason reason, @Nonnull Store<EntityStore> store) {
         }
      });
      // Connect events drive onPlayerConnect, which is what lets a player's chain requests reach
      // onStartInteractionChain.
      this.getEventRegistry().register(PlayerConnectEvent.class, this::onPlayerConnect);
   }

   /**
    * Builds the store from its builder and hands it to this plugin's asset registry.
    */
   private void register(@Nonnull AssetStore.Builder builder) {
      this.getAssetRegistry().register(builder.build());
   }

   /**
    * Gives the player the whole table of input actions.
    */
   private void onPlayerConnect(@Nonnull PlayerConnectEvent event) {
      IndexedLookupTableAssetMap<String, InputActionDefinition> actions = InputActionDefinition.getAssetMap();
      // Sends every loaded input action in one init packet, built by a new generator from the
      // current asset map.
      event.getPlayerRef().getPacketHandler().write(new InputActionPacketGenerator().generateInitPacket(actions, actions.getAssetMap()));
      // The handler is bound to this player's packet handler only, so chain requests are handled
      // only for players who went through this event.
      IWorldPacketHandler.registerHandler(event.getPlayerRef().getPacketHandler(), StartInteractionChain.PACKET_ID, this::onStartInteractionChain);
   }

   /**
    * Starts the chain the player asks for on its manager; an unknown root index is refused.
    */
   private void onStartInteractionChain(
      @Nonnull StartInteractionChain packet, @Nonnull PlayerRef playerRef, @Nonnull Ref<EntityStore> ref, @Nonnull World world, @Nonnull Store<EntityStore> store
   ) {
      // The packet names the root by its index in the asset map.
      RootInteraction root = RootInteraction.getAssetMap().getAsset(packet.rootInteraction);
      // Null when the entity has no manager, which holds for any entity without a Player
      // component.
      InteractionManager manager = store.getComponent(ref, this.interactionManagerComponentType);
      // If either value is missing, the request is refused with one warning and nothing is
      // started.
      if (root == null || manager == null) {
         this.getLogger().at(Level.WARNING).log("Refused interaction chain from %s: no root interaction has index %d", playerRef.getUsername(), packet.rootInteraction);
         return;
      }

      // A negative target id means no target; otherwise the entity is looked up by network id, and
      // null is passed when none matches.
      Ref<EntityStore> target = packet.targetEntityId >= 0 ? findByNetworkId(store, packet.targetEntityId) : null;
      // The null arguments and the target block go straight to the manager; a false result is only
      // logged and is not reported back to the client.
      if (!manager.startChain(packet.interactionType, root, null, target, packet.targetBlock, null)) {
         this.getLogger().at(Level.FINE).log("%s started %s while it is on cooldown", playerRef.getUsername(), root.getId());
      }
   }

   @Nullable
   private static Ref<EntityStore> findByNetworkId(@Nonnull Store<EntityStore> store, int networkId) {
      // A one-element array lets the lambda store its result, since captured locals must be
      // effectively final.
      Ref<EntityStore>[] found = new Ref[1];
      // Visits every chunk that has NetworkId components and does not stop at a match, so the cost
      // grows with the number of such entities; if two entities shared an id, the last one visited
      // would win.
      store.forEachChunk(NetworkId.getComponentType(), (chunk, buffer) -> {
         for (int i = 0; i < chunk.size(); i++) {
            if (chunk.getComponent(i, NetworkId.getComponentType()).getId() == networkId) {
               found[0] = chunk.getReferenceTo(i);
            }
         }
      });
      return found[0];
   }

   public ComponentType<EntityStore, Interactions> getInteractionsComponentType() {
      return this.interactionsComponentType;
   }

   public ComponentType<EntityStore, InteractionManager> getInteractionManagerComponent() {
      return this.interactionManagerComponentType;
   }
}
