package com.hypixel.hytale.assetstore;

/**
 * Describes one change of an asset store's contents, handed to whoever turns the change into updates.
 */
public class AssetUpdateQuery {
}
