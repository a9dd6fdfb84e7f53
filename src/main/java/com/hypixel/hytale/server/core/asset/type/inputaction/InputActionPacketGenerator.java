/*
 * Builds UpdateInputActionConfigs packets from the input action asset map, keyed by each asset's
 * index and always carrying the map's next index. Init and add-or-update packets both go through
 * toConfigs, which turns each definition into a config, adds its pack name, and leaves out configs
 * whose id, translation keys or pack name are longer than 128 UTF-8 bytes, logging a warning for
 * each. Remove packets, and unknown placeholders in the other two, get an empty config at the
 * asset's index.
 */
package com.hypixel.hytale.server.core.asset.type.inputaction;

import com.hypixel.hytale.assetstore.AssetPack;
import com.hypixel.hytale.assetstore.AssetUpdateQuery;
import com.hypixel.hytale.assetstore.map.IndexedLookupTableAssetMap;
import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.protocol.InputActionConfig;
import com.hypixel.hytale.protocol.ToClientPacket;
import com.hypixel.hytale.protocol.UpdateType;
import com.hypixel.hytale.protocol.packets.assets.UpdateInputActionConfigs;
import com.hypixel.hytale.server.core.asset.AssetModule;
import com.hypixel.hytale.server.core.asset.packet.AssetPacketGenerator;

import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class InputActionPacketGenerator extends AssetPacketGenerator<String, InputActionDefinition, IndexedLookupTableAssetMap<String, InputActionDefinition>> {
   /**
    * The limit counts UTF-8 bytes, not characters. For example, 70 two-byte characters make 140
    * bytes and fail the check.
    */
   private static final int MAX_TEXT_BYTES = 128;
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();

   @Override
   @Nonnull
   public ToClientPacket generateInitPacket(@Nonnull IndexedLookupTableAssetMap<String, InputActionDefinition> assetMap, @Nonnull Map<String, InputActionDefinition> assets) {
      return new UpdateInputActionConfigs(UpdateType.Init, assetMap.getNextIndex(), toConfigs(assetMap, assets));
   }

   @Override
   @Nonnull
   public ToClientPacket generateUpdatePacket(
      @Nonnull IndexedLookupTableAssetMap<String, InputActionDefinition> assetMap,
      @Nonnull Map<String, InputActionDefinition> loadedAssets,
      @Nonnull AssetUpdateQuery query
   ) {
      // Built like the init packet but only from the assets just loaded, and tagged AddOrUpdate.
      return new UpdateInputActionConfigs(UpdateType.AddOrUpdate, assetMap.getNextIndex(), toConfigs(assetMap, loadedAssets));
   }

   @Override
   @Nonnull
   public ToClientPacket generateRemovePacket(
      @Nonnull IndexedLookupTableAssetMap<String, InputActionDefinition> assetMap, @Nonnull Set<String> removed, @Nonnull AssetUpdateQuery query
   ) {
      Int2ObjectMap<InputActionConfig> configs = new Int2ObjectOpenHashMap<>(removed.size());

      for (String key : removed) {
         // Each removed key gets an empty config at its index, so the key must still resolve to an
         // index in the map when this runs.
         configs.put(assetMap.getIndex(key), new InputActionConfig());
      }

      return new UpdateInputActionConfigs(UpdateType.Remove, assetMap.getNextIndex(), configs);
   }

   @Nonnull
   private static Int2ObjectMap<InputActionConfig> toConfigs(
      @Nonnull IndexedLookupTableAssetMap<String, InputActionDefinition> assetMap, @Nonnull Map<String, InputActionDefinition> assets
   ) {
      Int2ObjectMap<InputActionConfig> configs = new Int2ObjectOpenHashMap<>(assets.size());

      for (Map.Entry<String, InputActionDefinition> entry : assets.entrySet()) {
         InputActionDefinition definition = entry.getValue();
         if (definition.isUnknown()) {
            // An unknown placeholder is sent as an empty config, so its index is still present in
            // the packet.
            configs.put(assetMap.getIndex(entry.getKey()), new InputActionConfig());
         } else {
            InputActionConfig config = definition.toPacket();
            // The pack name is added here because toPacket does not fill it; it must be set before
            // fitsOnWire, which checks it too.
            config.packName = packNameOf(assetMap.getAssetPack(entry.getKey()));
            if (fitsOnWire(config)) {
               configs.put(assetMap.getIndex(entry.getKey()), config);
            } else {
               // An oversized config is dropped whole rather than cut short, so its index is
               // missing from this packet.
               LOGGER.at(Level.WARNING)
                  .log("Not sending input action %s to clients: its id, translation keys or pack name exceed %d bytes", entry.getKey(), MAX_TEXT_BYTES);
            }
         }
      }

      return configs;
   }

   @Nonnull
   private static String packNameOf(@Nonnull String packKey) {
      AssetPack pack = AssetModule.get().getAssetPack(packKey);
      // Uses the manifest's display name when the pack and its manifest both exist, and otherwise
      // falls back to the raw pack key.
      return pack != null && pack.getManifest() != null ? pack.getManifest().getName() : packKey;
   }

   private static boolean fitsOnWire(@Nonnull InputActionConfig config) {
      return fits(config.id, MAX_TEXT_BYTES)
         && fits(config.settingNameLocKey, MAX_TEXT_BYTES)
         && fits(config.settingDescriptionLocKey, MAX_TEXT_BYTES)
         && fits(config.packName, MAX_TEXT_BYTES);
   }

   private static boolean fits(@Nullable String value, int maxBytes) {
      // Null values always fit. Other values are measured by their UTF-8 byte count: "é" counts as
      // 2 bytes.
      return value == null || value.getBytes(StandardCharsets.UTF_8).length <= maxBytes;
   }
}
