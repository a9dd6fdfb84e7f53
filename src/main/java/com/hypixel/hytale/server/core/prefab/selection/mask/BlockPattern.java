package com.hypixel.hytale.server.core.prefab.selection.mask;

import javax.annotation.Nonnull;

/**
 * Block patterns as authored in text. A single entry is a block type key, optionally followed by
 * "|" and a rotation index ("Stone|1").
 */
public class BlockPattern {
   public record BlockEntry(@Nonnull String blockTypeKey, int rotation) {
      @Nonnull
      public static BlockEntry decode(@Nonnull String value) {
         int separator = value.indexOf('|');
         return separator < 0
            ? new BlockEntry(value, 0)
            : new BlockEntry(value.substring(0, separator), Integer.parseInt(value.substring(separator + 1).trim()));
      }
   }
}
