/*
 * Defines the contract every JSON-loaded asset meets: it can report its own key.
 */
package com.hypixel.hytale.assetstore;

/**
 * An asset read from a JSON file of an asset pack, known by its key.
 */
public interface JsonAsset<K> {
   /**
    * The key the asset was stored under. Codecs set it through their id setters only when they
    * decode a whole asset.
    */
   K getId();
}
