package com.hypixel.hytale.server.core.modules.interaction;

import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.inputaction.InputActionDefinition;
import com.hypixel.hytale.server.core.asset.type.inputaction.InputActionPacketGenerator;
import com.hypixel.hytale.server.core.asset.type.item.config.AbilityKeyword;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.entity.InteractionManager;
import com.hypixel.hytale.server.core.event.events.player.PlayerConnectEvent;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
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
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Core plugin for interactions: registers the interaction, root interaction and input action asset
 * stores (and the item, ability keyword and stat type stores that interactions read), the built-in
 * interaction, selector and knockback kinds, and the {@link Interactions} and interaction manager
 * components; sends the input actions to each player that connects.
 */
public class InteractionModule extends JavaPlugin {
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(InteractionModule.class).depends(EntityModule.class).build();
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
      this.register(
         HytaleAssetStore.builder(RootInteraction.class, new IndexedLookupTableAssetMap<>(RootInteraction[]::new))
            .setPath("Item/RootInteractions")
            .setCodec(RootInteraction.CODEC)
            .setKeyFunction(RootInteraction::getId)
            .loadsAfter(Interaction.class)
      );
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
      this.register(
         HytaleAssetStore.builder(Item.class, new DefaultAssetMap<>())
            .setPath("Item/Items")
            .setCodec(Item.CODEC)
            .setKeyFunction(Item::getId)
            .loadsAfter(RootInteraction.class, AbilityKeyword.class)
      );
      this.getCodecRegistry(Interaction.CODEC).register("ApplyEffect", ApplyEffectInteraction.class, ApplyEffectInteraction.CODEC);
      this.getCodecRegistry(Interaction.CODEC).register("TriggerCooldown", TriggerCooldownInteraction.class, TriggerCooldownInteraction.CODEC);
      this.getCodecRegistry(Interaction.CODEC).register("Wielding", WieldingInteraction.class, WieldingInteraction.CODEC);
      this.getCodecRegistry(Interaction.CODEC).register("OpenCustomUI", OpenCustomUIInteraction.class, OpenCustomUIInteraction.CODEC);
      this.getCodecRegistry(SelectorType.CODEC).register("Donut", DonutSelector.class, DonutSelector.CODEC);
      this.getCodecRegistry(Knockback.CODEC).register("Angled", AngledKnockback.class, AngledKnockback.CODEC);
      this.getCodecRegistry(Knockback.CODEC).register("Force", ForceKnockback.class, ForceKnockback.CODEC);
      this.getCodecRegistry(Knockback.CODEC).register("Radial", RadialKnockback.class, RadialKnockback.CODEC);
      this.interactionsComponentType = this.getEntityStoreRegistry().registerComponent(Interactions.class, "Interactions", Interactions.CODEC);
      this.interactionManagerComponentType = this.getEntityStoreRegistry().registerComponent(InteractionManager.class, () -> {
         throw new UnsupportedOperationException("InteractionManager has no default value");
      });
      this.getEventRegistry().register(PlayerConnectEvent.class, this::onPlayerConnect);
   }

   private void register(@Nonnull AssetStore.Builder builder) {
      this.getAssetRegistry().register(builder.build());
   }

   /**
    * Gives the player the whole table of input actions.
    */
   private void onPlayerConnect(@Nonnull PlayerConnectEvent event) {
      IndexedLookupTableAssetMap<String, InputActionDefinition> actions = InputActionDefinition.getAssetMap();
      event.getPlayerRef().getPacketHandler().write(new InputActionPacketGenerator().generateInitPacket(actions, actions.getAssetMap()));
   }

   public ComponentType<EntityStore, Interactions> getInteractionsComponentType() {
      return this.interactionsComponentType;
   }

   public ComponentType<EntityStore, InteractionManager> getInteractionManagerComponent() {
      return this.interactionManagerComponentType;
   }
}
