/*
 * During setup, registers the particle, sound and model asset stores, the Seasonal attachment
 * condition and the model command, with models loading after particles and sounds.
 * refreshConditionalAttachments queues work on every world's thread that rebuilds each modelled
 * entity's model and replaces the component only when the attachments come out different. The
 * plugin is reachable through a static instance set in its constructor.
 */
package com.hypixel.hytale.builtin.model;

import com.hypixel.hytale.assetstore.map.DefaultAssetMap;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.builtin.model.commands.ModelCommand;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.ArchetypeChunk;
import com.hypixel.hytale.component.CommandBuffer;
import com.hypixel.hytale.server.core.asset.HytaleAssetStore;
import com.hypixel.hytale.server.core.asset.type.model.config.Model;
import com.hypixel.hytale.server.core.asset.type.model.config.ModelAsset;
import com.hypixel.hytale.server.core.asset.type.model.config.condition.ModelAttachmentCondition;
import com.hypixel.hytale.server.core.asset.type.model.config.condition.SeasonalCondition;
import com.hypixel.hytale.server.core.asset.type.particle.config.ParticleSystem;
import com.hypixel.hytale.server.core.asset.type.soundevent.config.SoundEvent;
import com.hypixel.hytale.server.core.modules.entity.EntityModule;
import com.hypixel.hytale.server.core.modules.entity.component.ModelComponent;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.Universe;
import com.hypixel.hytale.server.core.universe.world.World;
import com.hypixel.hytale.server.core.universe.world.storage.EntityStore;

import java.util.Arrays;

import javax.annotation.Nonnull;

/**
 * Model assets (with the particle and sound assets they name), their conditional attachments, and the {@code model}
 * command.
 */
public class ModelPlugin extends JavaPlugin {
   @Nonnull
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(ModelPlugin.class).depends(EntityModule.class).build();
   private static ModelPlugin instance;

   public ModelPlugin(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   public static ModelPlugin get() {
      return instance;
   }

   @Override
   protected void setup() {
      // Particle systems load from the Particles path into a plain map keyed by id.
      this.getAssetRegistry()
         .register(
            HytaleAssetStore.builder(ParticleSystem.class, new DefaultAssetMap<>())
               .setPath("Particles")
               .setCodec(ParticleSystem.CODEC)
               .setKeyFunction(ParticleSystem::getId)
               .build()
         );
      // Sound events use an indexed lookup table map built from an array constructor, unlike the
      // other two stores.
      this.getAssetRegistry()
         .register(
            HytaleAssetStore.builder(SoundEvent.class, new IndexedLookupTableAssetMap<>(SoundEvent[]::new))
               .setPath("Audio/SoundEvents")
               .setCodec(SoundEvent.CODEC)
               .setKeyFunction(SoundEvent::getId)
               .build()
         );
      // loadsAfter orders model loading after particles and sounds, so a model's references to
      // those assets can be looked up while it loads.
      this.getAssetRegistry()
         .register(
            HytaleAssetStore.builder(ModelAsset.class, new DefaultAssetMap<>())
               .setPath("Models")
               .setCodec(ModelAsset.CODEC)
               .setKeyFunction(ModelAsset::getId)
               .loadsAfter(ParticleSystem.class, SoundEvent.class)
               .build()
         );
      // Lets attachment condition assets name the type Seasonal, decoded with
      // SeasonalCondition.CODEC.
      this.getCodecRegistry(ModelAttachmentCondition.CODEC).register("Seasonal", SeasonalCondition.class, SeasonalCondition.CODEC);
      this.getCommandRegistry().registerCommand(new ModelCommand());
   }

   /**
    * Rebuilds, on each world's thread, the model of every entity whose shown attachments changed since its model was
    * built, for instance after the season date override changed.
    */
   public void refreshConditionalAttachments() {
      // Covers the worlds present when this is called; a world added afterwards is not visited.
      for (World world : Universe.get().getWorlds().values()) {
         // world.execute hands the work to that world's thread, so this method returns before any
         // refresh runs. Only chunks whose entities have a ModelComponent are visited.
         world.execute(() -> world.getEntityStore().getStore().forEachChunk(ModelComponent.getComponentType(), (chunk, commandBuffer) -> {
            for (int i = 0; i < chunk.size(); i++) {
               // Visits every entity index in the chunk, and changes go through the command buffer
               // rather than straight into the chunk being iterated.
               refresh(world, chunk, i, commandBuffer);
            }
         }));
      }
   }

   /**
    * Runs on the world's thread for one entity in a chunk that has a ModelComponent.
    */
   private static void refresh(@Nonnull World world, @Nonnull ArchetypeChunk<EntityStore> chunk, int index, @Nonnull CommandBuffer<EntityStore> commandBuffer) {
      Model model = chunk.getComponent(index, ModelComponent.getComponentType()).getModel();
      // An entity without a model, or whose asset id is missing from the asset map, is left alone.
      ModelAsset asset = model != null ? ModelAsset.getAssetMap().getAsset(model.getModelAssetId()) : null;
      // Only assets with conditional attachments go on to a rebuild; the others are skipped.
      if (asset != null && asset.getConditionalAttachments() != null) {
         // Rebuilds from the asset with the current model's scale and random attachment ids,
         // passing this world.
         Model rebuilt = Model.createScaledModel(asset, model.getScale(), model.toReference().randomAttachmentIds(), world);
         // Arrays.equals compares element by element, so an unchanged set of attachments causes no
         // component write.
         if (!Arrays.equals(rebuilt.getAttachments(), model.getAttachments())) {
            // Replaces the whole component with a new one around the rebuilt model.
            commandBuffer.putComponent(chunk.getReferenceTo(index), ModelComponent.getComponentType(), new ModelComponent(rebuilt));
         }
      }
   }
}
