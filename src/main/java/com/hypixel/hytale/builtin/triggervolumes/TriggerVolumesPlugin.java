/*
 * Sets up trigger volumes in a single setup pass. It adds an asset store that reads effect assets
 * from TriggerVolumes/Effects into a map keyed by id, the Time effect codec, a
 * TriggerVolumeManager resource for each entity store, and a ticking system that drains that
 * manager. Events queued on a manager are acted on only when the tick calls processEvents, with
 * that world's store passed in.
 */
package com.hypixel.hytale.builtin.triggervolumes;

import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.builtin.triggervolumes.asset.TriggerEffectAsset;
import com.hypixel.hytale.builtin.triggervolumes.effect.TriggerEffect;
import com.hypixel.hytale.builtin.triggervolumes.effect.builtin.TimeEffect;
import com.hypixel.hytale.builtin.triggervolumes.manager.TriggerVolumeManager;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.ResourceType;
import com.hypixel.hytale.component.Store;
import com.hypixel.hytale.component.system.tick.TickingSystem;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;
import com.hypixel.hytale.server.core.modules.time.TimeModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import javax.annotation.Nonnull;

/**
 * Trigger volumes: loads the trigger effect assets, registers the built-in effect kinds and gives every world a
 * {@link TriggerVolumeManager} whose queued events are handled on each tick.
 */
public class TriggerVolumesPlugin extends JavaPlugin {
   @Nonnull
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(TriggerVolumesPlugin.class).depends(TimeModule.class).build();
   private static TriggerVolumesPlugin instance;
   /**
    * Filled by the asset store registered in setup, and empty until assets load.
    */
   private final DefaultAssetMap<String, TriggerEffectAsset> effectAssetMap = new DefaultAssetMap<>();
   private ResourceType<EntityStore, TriggerVolumeManager> managerResourceType;

   public TriggerVolumesPlugin(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   public static TriggerVolumesPlugin get() {
      return instance;
   }

   @Override
   protected void setup() {
      this.getAssetRegistry()
         .register(
            HytaleAssetStore.builder(TriggerEffectAsset.class, this.effectAssetMap)
               .setPath("TriggerVolumes/Effects")
               .setCodec(TriggerEffectAsset.CODEC)
               .setKeyFunction(TriggerEffectAsset::getId)
               .build()
         );
      // Effect entries whose Type is Time decode as TimeEffect.
      this.getCodecRegistry(TriggerEffect.CODEC).register("Time", TimeEffect.class, TimeEffect.CODEC);
      // Each entity store gets its own manager, built with the no-arg constructor.
      this.managerResourceType = this.getEntityStoreRegistry().registerResource(TriggerVolumeManager.class, TriggerVolumeManager::new);
      // A local copy lets the anonymous system read the type.
      ResourceType<EntityStore, TriggerVolumeManager> type = this.managerResourceType;
      this.getEntityStoreRegistry().registerSystem(new TickingSystem<EntityStore>() {
         @Override
         public void tick(float dt, int systemIndex, @Nonnull Store<EntityStore> store) {
            // Runs on every tick without looking at dt; the manager alone decides which events are
            // pending.
            store.getResource(type).processEvents(store);
         }
      });
   }

   @Nonnull
   public DefaultAssetMap<String, TriggerEffectAsset> getEffectAssetMap() {
      return this.effectAssetMap;
   }

   @Nonnull
   public ResourceType<EntityStore, TriggerVolumeManager> getManagerResourceType() {
      // Null until setup has run.
      return this.managerResourceType;
   }
}
