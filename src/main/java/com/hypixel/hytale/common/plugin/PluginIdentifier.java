/*
 * Identifies a plugin by group and name; toString joins them with a colon, as in Core:Name.
 */
package com.hypixel.hytale.common.plugin;

import javax.annotation.Nonnull;

/**
 * Names a plugin by its group and name, written {@code Group:Name}.
 */
public record PluginIdentifier(@Nonnull String group, @Nonnull String name) {
   @Nonnull
   @Override
   public String toString() {
      return this.group + ":" + this.name;
   }
}
