/*
 * Pairs the UI selectors of a pack browser's list and optional search input; defaults() supplies
 * both.
 */
package com.hypixel.hytale.server.core.ui.browser;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public record AssetPackSaveBrowserConfig(@Nonnull String listElementId, @Nullable String searchInputId) {
   public static AssetPackSaveBrowserConfig defaults() {
      return new AssetPackSaveBrowserConfig("#PackBrowserPage #PackList", "#PackBrowserPage #SearchInput");
   }
}
