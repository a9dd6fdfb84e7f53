/*
 * Registers the MusicEmitterBlock chunk-store component under the name "MusicEmitterBlock" with
 * its codec. It then registers three music emitter systems, each built around that same component
 * type. Other code reaches the type through get() and getMusicEmitterBlockComponentType().
 */
package com.hypixel.hytale.builtin.audio;

import com.hypixel.hytale.builtin.audio.components.MusicEmitterBlock;
import com.hypixel.hytale.builtin.audio.systems.MusicEmitterSystems;
import com.hypixel.hytale.common.plugin.PluginManifest;
import com.hypixel.hytale.component.ComponentRegistryProxy;
import com.hypixel.hytale.component.ComponentType;
import com.hypixel.hytale.server.core.modules.time.TimeModule;
import com.hypixel.hytale.server.core.plugin.JavaPlugin;
import com.hypixel.hytale.server.core.plugin.JavaPluginInit;
import com.hypixel.hytale.server.core.universe.world.storage.ChunkStore;

import javax.annotation.Nonnull;

/**
 * Music emitter blocks: their component and the systems that send them to the players who see their chunks.
 */
public class AudioPlugin extends JavaPlugin {
   @Nonnull
   public static final PluginManifest MANIFEST = PluginManifest.corePlugin(AudioPlugin.class).depends(TimeModule.class).build();
   private static AudioPlugin instance;
   private ComponentType<ChunkStore, MusicEmitterBlock> musicEmitterBlockComponentType;

   public AudioPlugin(@Nonnull JavaPluginInit init) {
      super(init);
      instance = this;
   }

   public static AudioPlugin get() {
      return instance;
   }

   @Override
   protected void setup() {
      ComponentRegistryProxy<ChunkStore> registry = this.getChunkStoreRegistry();
      // The component must be registered first, because each system below is built with the type
      // that registration returns.
      this.musicEmitterBlockComponentType = registry.registerComponent(MusicEmitterBlock.class, "MusicEmitterBlock", MusicEmitterBlock.CODEC);
      registry.registerSystem(new MusicEmitterSystems.Lifecycle(this.musicEmitterBlockComponentType));
      registry.registerSystem(new MusicEmitterSystems.PacketSystem(this.musicEmitterBlockComponentType));
      registry.registerSystem(new MusicEmitterSystems.Replication(this.musicEmitterBlockComponentType));
   }

   @Nonnull
   public ComponentType<ChunkStore, MusicEmitterBlock> getMusicEmitterBlockComponentType() {
      return this.musicEmitterBlockComponentType;
   }
}
