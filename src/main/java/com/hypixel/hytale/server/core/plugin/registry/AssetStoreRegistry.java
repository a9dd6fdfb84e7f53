/*
 * Registers asset stores in the global asset registry and records an undo in the plugin's shared
 * list, so PluginBase removes each store at shutdown.
 */
package com.hypixel.hytale.server.core.plugin.registry;

import com.hypixel.hytale.assetstore.AssetRegistry;
import com.hypixel.hytale.assetstore.AssetStore;
import com.hypixel.hytale.function.consumer.BooleanConsumer;

import java.util.List;

import javax.annotation.Nonnull;

/**
 * A plugin's view of the asset registry: the stores it registers are removed again when the plugin stops.
 */
public class AssetStoreRegistry {
   @Nonnull
   private final List<BooleanConsumer> registrations;

   public AssetStoreRegistry(@Nonnull List<BooleanConsumer> registrations) {
      this.registrations = registrations;
   }

   @Nonnull
   public <S extends AssetStore<?, ?, ?>> S register(@Nonnull S store) {
      AssetRegistry.register(store);
      // The undo ignores the shutdown flag. It is added only after register returns, so a
      // registration that throws leaves nothing to undo.
      this.registrations.add(shutdown -> AssetRegistry.unregister(store));
      return store;
   }
}
