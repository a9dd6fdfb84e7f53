package com.hypixel.hytale.server.core.plugin;

import com.hypixel.hytale.common.plugin.PluginManifest;

import javax.annotation.Nonnull;

/**
 * What the plugin manager hands a plugin's constructor: its manifest.
 */
public record JavaPluginInit(@Nonnull PluginManifest manifest) {
}
