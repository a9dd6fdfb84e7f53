/*
 * Parses comma-separated block entries, drops any whose key names no loaded block type, and picks
 * among the rest with equal chance. The text is kept as given for toString, so a pattern prints as
 * written even when entries were dropped.
 */
package com.hypixel.hytale.server.core.prefab.selection.mask;

import com.hypixel.hytale.server.core.asset.type.blocktype.config.BlockType;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Block patterns as authored in text. A single entry is a block type key, optionally followed by
 * "|" and a rotation index ("Stone|1"); a pattern is entries separated by commas ("Stone,Dirt|2"), each equally
 * likely to be placed.
 */
public class BlockPattern {
   @Nonnull
   private final String text;
   @Nonnull
   private final BlockEntry[] entries;

   private BlockPattern(@Nonnull String text, @Nonnull BlockEntry[] entries) {
      this.text = text;
      this.entries = entries;
   }

   /**
    * The pattern written in the text, keeping only the entries that name a loaded block type; null for text that is
    * not a pattern.
    */
   @Nullable
   public static BlockPattern parse(@Nonnull String text) {
      List<BlockEntry> entries = new ArrayList<>();

      try {
         // Each part is trimmed, so "Stone, Dirt|2" reads as two entries. Inside an entry only the
         // rotation is trimmed, so "Stone |1" keeps the key "Stone " and is dropped unless such a
         // block type exists.
         for (String part : text.split(",")) {
            BlockEntry entry = BlockEntry.decode(part.trim());
            // Unknown keys are skipped without error, so a pattern can end up with no entries,
            // which isEmpty reports.
            if (BlockType.getAssetMap().getAsset(entry.blockTypeKey()) != null) {
               entries.add(entry);
            }
         }
      } catch (NumberFormatException e) {
         return null;
      }

      return new BlockPattern(text, entries.toArray(BlockEntry[]::new));
   }

   /** Whether no entry names a loaded block type, so nothing can be placed. */
   public boolean isEmpty() {
      return this.entries.length == 0;
   }

   /** One of the entries, picked at random. */
   @Nonnull
   public BlockEntry nextBlock(@Nonnull Random random) {
      // Needs at least one entry: with none, nextInt(0) throws IllegalArgumentException, so check
      // isEmpty first.
      return this.entries[random.nextInt(this.entries.length)];
   }

   @Nonnull
   @Override
   public String toString() {
      return this.text;
   }

   public record BlockEntry(@Nonnull String blockTypeKey, int rotation) {
      @Nonnull
      public static BlockEntry decode(@Nonnull String value) {
         // Splits at the first "|", and with none the rotation is 0. "Dirt|2" gives the key "Dirt"
         // and rotation 2; the rotation's range is not checked.
         int separator = value.indexOf('|');
         return separator < 0
            ? new BlockEntry(value, 0)
            : new BlockEntry(value.substring(0, separator), Integer.parseInt(value.substring(separator + 1).trim()));
      }
   }
}
