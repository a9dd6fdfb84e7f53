/*
 * Wires the abilities feature into the server when the plugin is set up. It registers listeners
 * for asset loading, an Element asset store, the interaction types under their codec ids, a custom
 * UI page, six entity component types, a set of systems and a command. Ability description values
 * are filled in for each item as items load, and again for every item whenever interactions load;
 * only that second pass broadcasts the changed items through the item asset store. The component
 * types are kept in fields and handed out through getters, reached by other code through the
 * static instance.
 */
package com.hypixel.hytale.builtin.abilities;

import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.event.LoadedAssetsEvent;
import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.builtin.abilities.chain.AbilityDescriptionCollector;
import com.hypixel.hytale.builtin.abilities.command.AbilitiesCommand;
import com.hypixel.hytale.builtin.abilities.component.AbilityBenchIntro;
import com.hypixel.hytale.builtin.abilities.element.Element;
import com.hypixel.hytale.builtin.abilities.element.ReactionDamageSystem;
import com.hypixel.hytale.builtin.abilities.entity.AbilityEntityRepeat;
import com.hypixel.hytale.builtin.abilities.entity.AbilityEntityRepeatSystem;
import com.hypixel.hytale.builtin.abilities.interaction.ApplyAbilityEffectsInteraction;
import com.hypixel.hytale.builtin.abilities.interaction.GrantAbilityChargesInteraction;
import com.hypixel.hytale.builtin.abilities.interaction.LaunchAbilityProjectileInteraction;
import com.hypixel.hytale.builtin.abilities.interaction.MarkAbilityBenchIntroSeenInteraction;
import com.hypixel.hytale.builtin.abilities.interaction.OpenAbilityBenchInteraction;
import com.hypixel.hytale.builtin.abilities.interaction.PullEntityAbilityInteraction;
import com.hypixel.hytale.builtin.abilities.interaction.SpawnAbilityEntityInteraction;
import com.hypixel.hytale.builtin.abilities.interaction.SplitAbilityProjectileInteraction;
import com.hypixel.hytale.builtin.abilities.interaction.TriggerAbilityFXInteraction;
import com.hypixel.hytale.builtin.abilities.keyword.AbilityKeywordAudit;
import com.hypixel.hytale.builtin.abilities.page.AbilityBenchIntroPage;
import com.hypixel.hytale.builtin.abilities.trigger.AbilityChargeHitSystem;
import com.hypixel.hytale.builtin.abilities.trigger.AbilityChargeMeleeAttackSystem;
import com.hypixel.hytale.builtin.abilities.trigger.AbilityChargeRangedAttackSystem;
import com.hypixel.hytale.builtin.abilities.trigger.AbilityCharges;
import com.hypixel.hytale.builtin.abilities.trigger.AbilityProjectileSplit;
import com.hypixel.hytale.builtin.abilities.trigger.AbilityProjectileTrail;
import com.hypixel.hytale.builtin.abilities.trigger.AbilityProjectileTrailSystem;
import com.hypixel.hytale.builtin.abilities.trigger.AbilityPullSystem;
import com.hypixel.hytale.builtin.abilities.trigger.PulledByAbility;
import com.hypixel.hytale.builtin.abilities.trigger.RuneEffectDamageSystem;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;
import com.hypixel.hytale.server.core.asset.LoadAssetEvent;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.asset.type.item.config.CoreItemAbility;
import com.hypixel.hytale.server.core.asset.type.item.config.Item;
import com.hypixel.hytale.server.core.asset.type.item.config.ItemAbility;
import com.hypixel.hytale.server.core.asset.type.item.config.SupportItemAbility;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.Interaction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.none.GroundedConditionInteraction;
import com.hypixel.hytale.server.core.modules.interaction.interaction.config.server.OpenCustomUIInteraction;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.HashMap;

import javax.annotation.Nonnull;

public class AbilitiesPlugin extends JavaPlugin {
    /**
     * Static handle assigned in the constructor; get() returns null until a plugin object has been
     * constructed, and the most recently constructed one afterwards.
     */
    private static AbilitiesPlugin instance;
    /**
     * The component type fields stay null until setup() runs and assigns them from the entity
     * store registry.
     */
    private ComponentType<EntityStore, AbilityCharges> abilityChargesComponentType;
    private ComponentType<EntityStore, AbilityBenchIntro> abilityBenchIntroComponentType;
    private ComponentType<EntityStore, AbilityEntityRepeat> abilityEntityRepeatComponentType;
    private ComponentType<EntityStore, AbilityProjectileTrail> abilityProjectileTrailComponentType;
    private ComponentType<EntityStore, PulledByAbility> pulledByAbilityComponentType;
    private ComponentType<EntityStore, AbilityProjectileSplit> abilityProjectileSplitComponentType;

    public AbilitiesPlugin(@Nonnull JavaPluginInit init) {
        super(init);
        instance = this;
    }

    public static AbilitiesPlugin get() {
        return instance;
    }

    @Override
    protected void setup() {
        // Every LoadAssetEvent, whatever its asset type, runs the keyword audit with this plugin's
        // logger.
        this.getEventRegistry().register(LoadAssetEvent.class, event -> AbilityKeywordAudit.run(this.getLogger(), event));
        // Item loads fill in description values for just the loaded batch; unlike the interaction
        // path below, nothing is broadcast from here.
        this.getEventRegistry().register(LoadedAssetsEvent.class, Item.class, this::computeDescriptionValues);
        // Any Interaction load triggers a full pass over every known item, so descriptions get
        // refreshed after interaction assets change.
        this.getEventRegistry().register(LoadedAssetsEvent.class, Interaction.class, this::onInteractionsLoaded);
        // Element assets are read from "Abilities/Elements", decoded with Element.CODEC, keyed by
        // getId and held in an indexed lookup table built on Element arrays. They load after the
        // DamageCause and EntityEffect stores. Element::new supplies the object that takes a
        // removed element's place.
        AssetRegistry.register(
            ((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)((HytaleAssetStore.Builder)HytaleAssetStore.builder(
                                        Element.class, new IndexedLookupTableAssetMap<>(Element[]::new)
                                    )
                                    .setPath("Abilities/Elements"))
                                .setCodec(Element.CODEC))
                            .setKeyFunction(Element::getId))
                        .setReplaceOnRemove(Element::new))
                    .loadsAfter(DamageCause.class, EntityEffect.class))
                .build()
        );
        // The string is the type id under which Interaction.CODEC decodes this interaction class
        // from asset data; each registration below follows the same pattern.
        this.getCodecRegistry(Interaction.CODEC)
            .register("ApplyAbilityEffects", ApplyAbilityEffectsInteraction.class, ApplyAbilityEffectsInteraction.CODEC);
        this.getCodecRegistry(Interaction.CODEC)
            .register("LaunchAbilityProjectile", LaunchAbilityProjectileInteraction.class, LaunchAbilityProjectileInteraction.CODEC);
        this.getCodecRegistry(Interaction.CODEC)
            .register("SpawnAbilityEntity", SpawnAbilityEntityInteraction.class, SpawnAbilityEntityInteraction.CODEC);
        this.getCodecRegistry(Interaction.CODEC)
            .register("TriggerAbilityFX", TriggerAbilityFXInteraction.class, TriggerAbilityFXInteraction.CODEC);
        this.getCodecRegistry(Interaction.CODEC)
            .register("PullEntityAbility", PullEntityAbilityInteraction.class, PullEntityAbilityInteraction.CODEC);
        this.getCodecRegistry(Interaction.CODEC)
            .register("SplitAbilityProjectile", SplitAbilityProjectileInteraction.class, SplitAbilityProjectileInteraction.CODEC);
        this.getCodecRegistry(Interaction.CODEC)
            .register("GrantAbilityCharges", GrantAbilityChargesInteraction.class, GrantAbilityChargesInteraction.CODEC);
        // GroundedConditionInteraction comes from the core server module but is registered here
        // under its own id.
        this.getCodecRegistry(Interaction.CODEC)
            .register("GroundedCondition", GroundedConditionInteraction.class, GroundedConditionInteraction.CODEC);
        this.getCodecRegistry(Interaction.CODEC)
            .register("OpenAbilityBench", OpenAbilityBenchInteraction.class, OpenAbilityBenchInteraction.CODEC);
        this.getCodecRegistry(Interaction.CODEC)
            .register("MarkAbilityBenchIntroSeen", MarkAbilityBenchIntroSeenInteraction.class, MarkAbilityBenchIntroSeenInteraction.CODEC);
        // Makes AbilityBenchIntroPage available as a simple custom UI page named
        // "AbilityBenchIntro", created through its constructor reference.
        OpenCustomUIInteraction.registerSimple(this, AbilityBenchIntroPage.class, "AbilityBenchIntro", AbilityBenchIntroPage::new);
        // This is the only component here registered with a name and a codec; the five below get
        // only a supplier.
        this.abilityBenchIntroComponentType = this.getEntityStoreRegistry()
            .registerComponent(AbilityBenchIntro.class, "AbilityBenchIntro", AbilityBenchIntro.CODEC);
        // The supplier throws UnsupportedOperationException whenever it is called, so any request
        // for the registry to create a default AbilityCharges fails. Instances must be built by
        // the code that adds them. The next four registrations behave the same way.
        this.abilityChargesComponentType = this.getEntityStoreRegistry().registerComponent(AbilityCharges.class, () -> {
            throw new UnsupportedOperationException();
        });
        this.abilityEntityRepeatComponentType = this.getEntityStoreRegistry().registerComponent(AbilityEntityRepeat.class, () -> {
            throw new UnsupportedOperationException();
        });
        this.abilityProjectileTrailComponentType = this.getEntityStoreRegistry().registerComponent(AbilityProjectileTrail.class, () -> {
            throw new UnsupportedOperationException();
        });
        this.pulledByAbilityComponentType = this.getEntityStoreRegistry().registerComponent(PulledByAbility.class, () -> {
            throw new UnsupportedOperationException();
        });
        this.abilityProjectileSplitComponentType = this.getEntityStoreRegistry().registerComponent(AbilityProjectileSplit.class, () -> {
            throw new UnsupportedOperationException();
        });
        this.getEntityStoreRegistry().registerSystem(new AbilityPullSystem());
        this.getEntityStoreRegistry().registerSystem(new AbilityChargeMeleeAttackSystem());
        this.getEntityStoreRegistry().registerSystem(new AbilityChargeRangedAttackSystem());
        this.getEntityStoreRegistry().registerSystem(new AbilityChargeHitSystem());
        this.getEntityStoreRegistry().registerSystem(new RuneEffectDamageSystem());
        this.getEntityStoreRegistry().registerSystem(new AbilityEntityRepeatSystem());
        this.getEntityStoreRegistry().registerSystem(new AbilityProjectileTrailSystem());
        this.getEntityStoreRegistry().registerSystem(new ReactionDamageSystem());
        // Registers the abilities command with the server's command registry.
        this.getCommandRegistry().registerCommand(new AbilitiesCommand());
    }

    /**
     * Runs the per-item computation over the batch that just loaded. The boolean results are
     * ignored because this path collects nothing to broadcast.
     */
    private void computeDescriptionValues(@Nonnull LoadedAssetsEvent<String, Item, ?> event) {
        for (Item item : event.getLoadedAssets().values()) {
            computeDescriptionValues(item);
        }
    }

    /**
     * The event's contents are not used; any interaction load simply triggers the full recompute.
     */
    private void onInteractionsLoaded(@Nonnull LoadedAssetsEvent<String, Interaction, ?> event) {
        this.recomputeDescriptionValues();
    }

    /**
     * Recomputes every item in the asset map and collects those whose values changed, keyed by
     * item id. For example, with three items (one core ability, one support ability, one with
     * neither), the map ends with two entries and a single broadcast carries both.
     */
    private void recomputeDescriptionValues() {
        HashMap<String, Item> updated = new HashMap<>();

        for (Item item : Item.getAssetMap().getAssetMap().values()) {
            if (computeDescriptionValues(item)) {
                updated.put(item.getId(), item);
            }
        }

        // Nothing is broadcast when no item has a core or support ability. If the store is not a
        // HytaleAssetStore, the new values stay only on the local Item objects.
        if (!updated.isEmpty() && Item.getAssetStore() instanceof HytaleAssetStore<String, Item, DefaultAssetMap<String, Item>> store) {
            store.broadcastUpdate(updated);
        }
    }

    /**
     * Returns true only when the item's ability is a CoreItemAbility or a SupportItemAbility. A
     * null ability fails both instanceof checks and returns false. In either matching case, the
     * values are computed from the item id and that ability.
     */
    private static boolean computeDescriptionValues(@Nonnull Item item) {
        ItemAbility ability = item.getAbility();
        if (ability instanceof CoreItemAbility core) {
            core.setDescriptionValues(AbilityDescriptionCollector.compute(item.getId(), core));
        } else {
            if (!(ability instanceof SupportItemAbility support)) {
                return false;
            }

            support.setDescriptionValues(AbilityDescriptionCollector.compute(item.getId(), support));
        }

        // Dropping the cached packet makes the next packet built for this item carry the new
        // description values instead of the earlier cached form.
        item.invalidatePacketCache();
        return true;
    }

    /**
     * Like the other getters below, this returns the type assigned in setup(), or null if called
     * before setup() has run.
     */
    public ComponentType<EntityStore, AbilityCharges> getAbilityChargesComponentType() {
        return this.abilityChargesComponentType;
    }

    public ComponentType<EntityStore, AbilityBenchIntro> getAbilityBenchIntroComponentType() {
        return this.abilityBenchIntroComponentType;
    }

    public ComponentType<EntityStore, AbilityEntityRepeat> getAbilityEntityRepeatComponentType() {
        return this.abilityEntityRepeatComponentType;
    }

    public ComponentType<EntityStore, AbilityProjectileTrail> getAbilityProjectileTrailComponentType() {
        return this.abilityProjectileTrailComponentType;
    }

    public ComponentType<EntityStore, PulledByAbility> getPulledByAbilityComponentType() {
        return this.pulledByAbilityComponentType;
    }

    public ComponentType<EntityStore, AbilityProjectileSplit> getAbilityProjectileSplitComponentType() {
        return this.abilityProjectileSplitComponentType;
    }
}
