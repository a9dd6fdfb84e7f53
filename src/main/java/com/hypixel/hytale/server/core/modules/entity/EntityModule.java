/*
 * Core plugin that, in setup, registers two asset stores and every entity component, resource and
 * system type with the store registries, keeping each returned handle in a field. The components'
 * static getComponentType methods reach these handles through the static instance, so they work
 * only after this plugin has been constructed and its setup has run. Handles assigned early in
 * setup are passed into the tracker and chunk-grid systems created later, which fixes the order of
 * steps inside setup. It also defines the base type for migration systems and one migration that
 * adds a missing UUID to entities loaded from storage.
 */
package com.hypixel.hytale.server.core.modules.entity;

import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.codec.builder.BuilderCodec;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.AddReason;
import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.component.Holder;
import com.hypixel.hytale.component.RemoveReason;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.SystemType;
import com.hypixel.hytale.component.query.Query;
import com.hypixel.hytale.component.system.HolderSystem;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;
import com.hypixel.hytale.server.core.asset.type.entityeffect.config.EntityEffect;
import com.hypixel.hytale.server.core.entity.Dirty;
import com.hypixel.hytale.server.core.entity.EntityRemovalSystem;
import com.hypixel.hytale.server.core.entity.EntitySavingSystem;
import com.hypixel.hytale.server.core.entity.UUIDComponent;
import com.hypixel.hytale.server.core.entity.damage.DamageDataComponent;
import com.hypixel.hytale.server.core.entity.effect.EffectControllerComponent;
import com.hypixel.hytale.server.core.entity.entities.Player;
import com.hypixel.hytale.server.core.entity.nameplate.Nameplate;
import com.hypixel.hytale.server.core.inventory.InventoryComponent;
import com.hypixel.hytale.server.core.modules.entity.chunkgrid.ChunkGridAttachment;
import com.hypixel.hytale.server.core.modules.entity.chunkgrid.ChunkGridAttachmentSystems;
import com.hypixel.hytale.server.core.modules.entity.component.BoundingBox;
import com.hypixel.hytale.server.core.modules.entity.component.DisplayNameComponent;
import com.hypixel.hytale.server.core.modules.entity.component.HeadRotation;
import com.hypixel.hytale.server.core.modules.entity.component.Interactable;
import com.hypixel.hytale.server.core.modules.entity.component.Invulnerable;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.modules.entity.component.PersistentModel;
import com.hypixel.hytale.server.core.modules.entity.component.PersistentPrefabPreview;
import com.hypixel.hytale.server.core.modules.entity.component.ProjectilePassthrough;
import com.hypixel.hytale.server.core.modules.entity.component.Spectating;
import com.hypixel.hytale.server.core.modules.entity.component.TransformComponent;
import com.hypixel.hytale.server.core.modules.entity.damage.DamageCause;
import com.hypixel.hytale.server.core.modules.entity.damage.DeathComponent;
import com.hypixel.hytale.server.core.modules.entity.player.ChunkTracker;
import com.hypixel.hytale.server.core.modules.entity.teleport.Teleport;
import com.hypixel.hytale.server.core.modules.entity.tracker.EntityTrackerSystems;
import com.hypixel.hytale.server.core.modules.entity.tracker.EntityVisibilityFilter;
import com.hypixel.hytale.server.core.modules.entity.tracker.NetworkId;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.chunk.section.EntitySection;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.function.Supplier;

import javax.annotation.Nonnull;

/**
 * Core plugin that registers the entity components, the entity tracker, the damage causes, and
 * the systems that save, remove and despawn entities.
 */
public class EntityModule extends JavaPlugin {
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(EntityModule.class).build();
   /**
    * Assigned by the constructor. A second construction would replace the earlier instance for
    * every later caller of get.
    */
   private static EntityModule instance;
   /**
    * These handles are filled in once by setup and are null before it runs. The getters below
    * return them as they are.
    */
   private ComponentType<EntityStore, TransformComponent> transformComponentType;
   private ComponentType<EntityStore, HeadRotation> headRotationComponentType;
   private ComponentType<EntityStore, BoundingBox> boundingBoxComponentType;
   private ComponentType<EntityStore, ModelComponent> modelComponentType;
   private ComponentType<EntityStore, PersistentModel> persistentModelComponentType;
   private ComponentType<EntityStore, DisplayNameComponent> displayNameComponentType;
   private ComponentType<EntityStore, Interactable> interactableComponentType;
   private ComponentType<EntityStore, Invulnerable> invulnerableComponentType;
   private ComponentType<EntityStore, Spectating> spectatingComponentType;
   private ComponentType<EntityStore, ProjectilePassthrough> projectilePassthroughComponentType;
   private ComponentType<EntityStore, PersistentPrefabPreview> persistentPrefabPreviewComponentType;
   private ComponentType<EntityStore, DespawnComponent> despawnComponentType;
   private ComponentType<EntityStore, UUIDComponent> uuidComponentType;
   private ComponentType<EntityStore, Dirty> dirtyComponentType;
   private ComponentType<EntityStore, ChunkGridAttachment> chunkGridAttachmentComponentType;
   private ComponentType<EntityStore, EntityTrackerSystems.Visible> visibleComponentType;
   private ComponentType<EntityStore, EntityTrackerSystems.EntityViewer> entityViewerComponentType;
   private ComponentType<EntityStore, NetworkId> networkIdComponentType;
   private ComponentType<EntityStore, Nameplate> nameplateComponentType;
   private ComponentType<EntityStore, Player> playerComponentType;
   private ComponentType<EntityStore, ChunkTracker> chunkTrackerComponentType;
   private ComponentType<EntityStore, Teleport> teleportComponentType;
   private ComponentType<EntityStore, DeathComponent> deathComponentType;
   private ComponentType<EntityStore, InventoryComponent> inventoryComponentType;
   private ComponentType<EntityStore, EffectControllerComponent> effectControllerComponentType;
   private ComponentType<EntityStore, DamageDataComponent> damageDataComponentType;
   /**
    * Handle returned by registerSystemType for EntityVisibilityFilter. Setup passes it to
    * CollectVisible.
    */
   private SystemType<EntityStore, EntityVisibilityFilter> visibilityFilterSystemType;
   /**
    * Handle registered for the MigrationSystem base class and exposed through
    * getMigrationSystemType.
    */
   private SystemType<EntityStore, EntityModule.MigrationSystem> migrationSystemType;

   public EntityModule(@Nonnull JavaPluginInit init) {
      super(init);
      // The instance is published here, before setup, so static lookups made during setup already
      // find the plugin. Its handle fields, however, stay null until setup assigns them.
      instance = this;
   }

   /**
    * Every component's getComponentType goes through this. Before the constructor has run it
    * returns null, and those lookups then fail with a NullPointerException.
    */
   public static EntityModule get() {
      return instance;
   }

   @Override
   protected void setup() {
      // DamageCause assets are loaded from Entity/Damage, decoded with DamageCause.CODEC, and
      // keyed by their id in an indexed lookup table that creates DamageCause arrays for storage.
      this.getAssetRegistry()
         .register(
            HytaleAssetStore.builder(DamageCause.class, new IndexedLookupTableAssetMap<>(DamageCause[]::new))
               .setPath("Entity/Damage")
               .setCodec(DamageCause.CODEC)
               .setKeyFunction(DamageCause::getId)
               .build()
         );
      // EntityEffect assets follow the same pattern, loaded from Entity/Effects and keyed by their
      // id.
      this.getAssetRegistry()
         .register(
            HytaleAssetStore.builder(EntityEffect.class, new IndexedLookupTableAssetMap<>(EntityEffect[]::new))
               .setPath("Entity/Effects")
               .setCodec(EntityEffect.CODEC)
               .setKeyFunction(EntityEffect::getId)
               .build()
         );
      // Everything below goes to the entity store registry, except the last registration, which
      // goes to the chunk store registry.
      ComponentRegistryProxy<EntityStore> registry = this.getEntityStoreRegistry();
      // Components registered with a name and a codec can be encoded under that name. Those given
      // only a supplier get their default instances from it.
      this.transformComponentType = registry.registerComponent(TransformComponent.class, "Transform", TransformComponent.CODEC);
      this.uuidComponentType = registry.registerComponent(UUIDComponent.class, "UUID", UUIDComponent.CODEC);
      // This component and most below use their no-argument constructor as the default supplier.
      // BoundingBox and DisplayNameComponent defaults therefore hold null, and HeadRotation's
      // default holds a fresh rotation.
      this.headRotationComponentType = registry.registerComponent(HeadRotation.class, HeadRotation::new);
      this.boundingBoxComponentType = registry.registerComponent(BoundingBox.class, BoundingBox::new);
      this.modelComponentType = registry.registerComponent(ModelComponent.class, ModelComponent::new);
      this.persistentModelComponentType = registry.registerComponent(PersistentModel.class, PersistentModel::new);
      this.displayNameComponentType = registry.registerComponent(DisplayNameComponent.class, DisplayNameComponent::new);
      // Interactable and Invulnerable use a marker codec that always produces the shared INSTANCE,
      // so decoding one of them never creates a new object.
      this.interactableComponentType = registry.registerComponent(Interactable.class, "Interactable", marker(Interactable.class, Interactable.INSTANCE));
      this.invulnerableComponentType = registry.registerComponent(Invulnerable.class, "Invulnerable", marker(Invulnerable.class, Invulnerable.INSTANCE));
      // The supplier returns the singleton, so every default Spectating, like every default
      // ProjectilePassthrough below, is the same object.
      this.spectatingComponentType = registry.registerComponent(Spectating.class, () -> Spectating.INSTANCE);
      this.projectilePassthroughComponentType = registry.registerComponent(ProjectilePassthrough.class, () -> ProjectilePassthrough.INSTANCE);
      this.persistentPrefabPreviewComponentType = registry.registerComponent(
         PersistentPrefabPreview.class, "PersistentPrefabPreview", PersistentPrefabPreview.CODEC
      );
      // The default DespawnComponent uses Instant.MAX, so an entity that only has the default is
      // in practice never despawned.
      this.despawnComponentType = registry.registerComponent(DespawnComponent.class, DespawnComponent::new);
      this.dirtyComponentType = registry.registerComponent(Dirty.class, Dirty::new);
      // noDefault makes any request for a default ChunkGridAttachment throw. EntityViewer,
      // NetworkId and Teleport below are registered the same way, so each must be added as an
      // instance built with its data.
      this.chunkGridAttachmentComponentType = registry.registerComponent(ChunkGridAttachment.class, noDefault(ChunkGridAttachment.class));
      this.visibleComponentType = registry.registerComponent(EntityTrackerSystems.Visible.class, EntityTrackerSystems.Visible::new);
      this.entityViewerComponentType = registry.registerComponent(EntityTrackerSystems.EntityViewer.class, noDefault(EntityTrackerSystems.EntityViewer.class));
      this.networkIdComponentType = registry.registerComponent(NetworkId.class, noDefault(NetworkId.class));
      this.nameplateComponentType = registry.registerComponent(Nameplate.class, Nameplate::new);
      this.playerComponentType = registry.registerComponent(Player.class, Player::new);
      this.chunkTrackerComponentType = registry.registerComponent(ChunkTracker.class, ChunkTracker::new);
      this.teleportComponentType = registry.registerComponent(Teleport.class, noDefault(Teleport.class));
      this.deathComponentType = registry.registerComponent(DeathComponent.class, DeathComponent::new);
      this.inventoryComponentType = registry.registerComponent(InventoryComponent.class, InventoryComponent::new);
      this.effectControllerComponentType = registry.registerComponent(EffectControllerComponent.class, EffectControllerComponent::new);
      this.damageDataComponentType = registry.registerComponent(DamageDataComponent.class, DamageDataComponent::new);
      // System types are registered before the systems that depend on them, because CollectVisible
      // needs the filter handle at construction.
      this.visibilityFilterSystemType = registry.registerSystemType(EntityVisibilityFilter.class);
      this.migrationSystemType = registry.registerSystemType(EntityModule.MigrationSystem.class);
      // The tracker Grid resource is registered before the tracker systems so its handle can be
      // given to the three that read it.
      ResourceType<EntityStore, EntityTrackerSystems.Grid> gridResourceType = registry.registerResource(
         EntityTrackerSystems.Grid.class, EntityTrackerSystems.Grid::new
      );
      // Every tracker and chunk-grid system here receives handles assigned above. Moving these
      // registrations earlier in setup would hand them null.
      registry.registerSystem(new EntityTrackerSystems.EnsureVisible(this.visibleComponentType));
      registry.registerSystem(new EntityTrackerSystems.AddRemove(this.visibleComponentType, this.entityViewerComponentType, gridResourceType));
      registry.registerSystem(new EntityTrackerSystems.UpdateVisible(this.visibleComponentType, gridResourceType));
      registry.registerSystem(
         new EntityTrackerSystems.CollectVisible(this.visibleComponentType, this.entityViewerComponentType, gridResourceType, this.visibilityFilterSystemType)
      );
      registry.registerSystem(new ChunkGridAttachmentSystems.AddRemove(this.chunkGridAttachmentComponentType));
      registry.registerSystem(new ChunkGridAttachmentSystems.Change(this.chunkGridAttachmentComponentType));
      registry.registerSystem(
         new ChunkGridAttachmentSystems.TrackerUpdate(this.visibleComponentType, this.chunkGridAttachmentComponentType, this.chunkTrackerComponentType)
      );
      // These systems take no handles through their constructors. DespawnSystem is the one that
      // removes entities whose despawn instant has passed.
      registry.registerSystem(new Player.ReferenceSystem());
      registry.registerSystem(new ChunkTracker.UpdateSystem());
      registry.registerSystem(new Teleport.TeleportSystem());
      registry.registerSystem(new EffectControllerComponent.TickSystem());
      registry.registerSystem(new DespawnComponent.DespawnSystem());
      // LegacyUUIDSystem is registered as an ordinary system here, even though it also extends the
      // MigrationSystem base type.
      registry.registerSystem(new EntityModule.LegacyUUIDSystem());
      registry.registerSystem(new EntityStore.UUIDSystem());
      registry.registerSystem(new EntitySavingSystem());
      registry.registerSystem(new EntityRemovalSystem());
      // EntitySection contributes two systems: MemberSystem here on the entity store, and
      // EntitySystem on the next line on the chunk store.
      registry.registerSystem(new EntitySection.MemberSystem());
      // This registration goes to the chunk store registry rather than the entity store registry.
      this.getChunkStoreRegistry().registerSystem(new EntitySection.EntitySystem());
   }

   @Nonnull
   private static <T> BuilderCodec<T> marker(@Nonnull Class<T> type, @Nonnull T instance) {
      // The codec declares no fields, and its supplier always returns the given instance.
      return BuilderCodec.builder(type, () -> instance).build();
   }

   /**
    * For components that must be built with their data; ensuring one without it is an error.
    */
   @Nonnull
   private static <T> Supplier<T> noDefault(@Nonnull Class<T> type) {
      // The exception message names the class. For Teleport, it reads "Teleport has no default
      // value".
      return () -> {
         throw new UnsupportedOperationException(type.getSimpleName() + " has no default value");
      };
   }

   /**
    * Like every getter below, this returns the field set in setup, or null if setup has not run
    * yet.
    */
   public ComponentType<EntityStore, TransformComponent> getTransformComponentType() {
      return this.transformComponentType;
   }

   public ComponentType<EntityStore, HeadRotation> getHeadRotationComponentType() {
      return this.headRotationComponentType;
   }

   public ComponentType<EntityStore, BoundingBox> getBoundingBoxComponentType() {
      return this.boundingBoxComponentType;
   }

   public ComponentType<EntityStore, ModelComponent> getModelComponentType() {
      return this.modelComponentType;
   }

   public ComponentType<EntityStore, PersistentModel> getPersistentModelComponentType() {
      return this.persistentModelComponentType;
   }

   public ComponentType<EntityStore, DisplayNameComponent> getDisplayNameComponentType() {
      return this.displayNameComponentType;
   }

   public ComponentType<EntityStore, Interactable> getInteractableComponentType() {
      return this.interactableComponentType;
   }

   public ComponentType<EntityStore, Invulnerable> getInvulnerableComponentType() {
      return this.invulnerableComponentType;
   }

   public ComponentType<EntityStore, Spectating> getSpectatingComponentType() {
      return this.spectatingComponentType;
   }

   public ComponentType<EntityStore, ProjectilePassthrough> getProjectilePassthroughComponentType() {
      return this.projectilePassthroughComponentType;
   }

   public ComponentType<EntityStore, PersistentPrefabPreview> getPersistentPrefabPreviewComponentType() {
      return this.persistentPrefabPreviewComponentType;
   }

   public ComponentType<EntityStore, DespawnComponent> getDespawnComponentType() {
      return this.despawnComponentType;
   }

   public ComponentType<EntityStore, UUIDComponent> getUuidComponentType() {
      return this.uuidComponentType;
   }

   public ComponentType<EntityStore, Dirty> getDirtyComponentType() {
      return this.dirtyComponentType;
   }

   public ComponentType<EntityStore, ChunkGridAttachment> getChunkGridAttachmentComponentType() {
      return this.chunkGridAttachmentComponentType;
   }

   public ComponentType<EntityStore, EntityTrackerSystems.Visible> getVisibleComponentType() {
      return this.visibleComponentType;
   }

   public ComponentType<EntityStore, EntityTrackerSystems.EntityViewer> getEntityViewerComponentType() {
      return this.entityViewerComponentType;
   }

   public ComponentType<EntityStore, NetworkId> getNetworkIdComponentType() {
      return this.networkIdComponentType;
   }

   public ComponentType<EntityStore, Nameplate> getNameplateComponentType() {
      return this.nameplateComponentType;
   }

   public ComponentType<EntityStore, Player> getPlayerComponentType() {
      return this.playerComponentType;
   }

   public ComponentType<EntityStore, ChunkTracker> getChunkTrackerComponentType() {
      return this.chunkTrackerComponentType;
   }

   public ComponentType<EntityStore, Teleport> getTeleportComponentType() {
      return this.teleportComponentType;
   }

   public ComponentType<EntityStore, DeathComponent> getDeathComponentType() {
      return this.deathComponentType;
   }

   public ComponentType<EntityStore, InventoryComponent> getInventoryComponentType() {
      return this.inventoryComponentType;
   }

   public ComponentType<EntityStore, DamageDataComponent> getDamageDataComponentType() {
      return this.damageDataComponentType;
   }

   public ComponentType<EntityStore, EffectControllerComponent> getEffectControllerComponentType() {
      return this.effectControllerComponentType;
   }


   public SystemType<EntityStore, EntityVisibilityFilter> getVisibilityFilterSystemType() {
      return this.visibilityFilterSystemType;
   }

   public SystemType<EntityStore, EntityModule.MigrationSystem> getMigrationSystemType() {
      return this.migrationSystemType;
   }

   /**
    * A system that upgrades stored entities as their sections are migrated.
    */
   public abstract static class MigrationSystem extends HolderSystem<EntityStore> {
   }

   /**
    * Gives stored entities from before UUIDs a UUID as they are loaded.
    */
   public static class LegacyUUIDSystem extends EntityModule.MigrationSystem {
      /**
       * Public and static so that other code can apply the same step to a holder outside this
       * system's callbacks.
       */
      public static void ensureUuid(@Nonnull Holder<EntityStore> holder) {
         holder.ensureComponent(UUIDComponent.getComponentType());
      }

      @Nonnull
      @Override
      public Query<EntityStore> getQuery() {
         // The query leaves out entities that already carry a UUIDComponent, so only entities
         // missing one reach onEntityAdd.
         return Query.not(UUIDComponent.getComponentType());
      }

      @Override
      public void onEntityAdd(@Nonnull Holder<EntityStore> holder, @Nonnull AddReason reason, @Nonnull Store<EntityStore> store) {
         // Only entities loaded from storage are changed. Entities added for any other reason are
         // left as they are.
         if (reason == AddReason.LOAD) {
            ensureUuid(holder);
         }
      }

      /**
       * There is nothing to undo on removal, so this callback is empty.
       */
      @Override
      public void onEntityRemoved(@Nonnull Holder<EntityStore> holder, @Nonnull RemoveReason reason, @Nonnull Store<EntityStore> store) {
      }
   }
}
