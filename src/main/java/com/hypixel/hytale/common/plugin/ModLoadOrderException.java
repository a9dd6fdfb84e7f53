/*
 * Checked exception explaining why plugins could not be ordered for loading, carrying a Type and
 * one Entry per affected plugin. The static format method builds the message before the fields are
 * set: a header chosen by type, then one indented line per entry.
 */
package com.hypixel.hytale.common.plugin;

import java.util.List;

import javax.annotation.Nonnull;

public class ModLoadOrderException extends Exception {
   @Nonnull
   private final Type type;
   @Nonnull
   private final List<ModLoadOrderException.Entry> entries;

   public ModLoadOrderException(@Nonnull Type type, @Nonnull List<ModLoadOrderException.Entry> entries) {
      super(format(type, entries));
      this.type = type;
      // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list don't
      // appear in getEntries, and a null element throws NullPointerException.
      this.entries = List.copyOf(entries);
   }

   @Nonnull
   public Type getType() {
      return this.type;
   }

   @Nonnull
   public List<ModLoadOrderException.Entry> getEntries() {
      return this.entries;
   }

   @Nonnull
   private static String format(@Nonnull Type type, @Nonnull List<ModLoadOrderException.Entry> entries) {
      String header = switch (type) {
         case MISSING_DEPENDENCY -> "Missing required dependencies:\n";
         case CYCLIC_DEPENDENCY -> "Found cyclic dependency between plugins:\n";
         case MANUAL_ORDER_CONFLICT -> "Manual load order conflicts with plugin dependencies:\n";
      };
      StringBuilder sb = new StringBuilder(header);

      // For MISSING_DEPENDENCY, an entry for plugin P needing Q and R becomes "  P requires: [Q,
      // R]", with each identifier's toString joined by a comma and a space.
      for (ModLoadOrderException.Entry entry : entries) {
         sb.append("  ").append(entry.plugin());
         switch (type) {
            case MISSING_DEPENDENCY:
               sb.append(" requires: [").append(join(entry.dependencies())).append(']');
               break;
            case CYCLIC_DEPENDENCY:
               sb.append(" waiting on: [").append(join(entry.dependencies())).append(']');
               break;
            case MANUAL_ORDER_CONFLICT:
               sb.append(" waiting on:");
               // Each list is printed only when non-empty, so an entry whose lists are both empty
               // leaves just "  P waiting on:".
               if (!entry.dependencies().isEmpty()) {
                  sb.append(" [").append(join(entry.dependencies())).append("] (dependencies)");
               }

               if (!entry.manualOrder().isEmpty()) {
                  sb.append(" [").append(join(entry.manualOrder())).append("] (manual order)");
               }
         }

         sb.append('\n');
      }

      return sb.toString();
   }

   @Nonnull
   private static String join(@Nonnull List<PluginIdentifier> identifiers) {
      return String.join(", ", identifiers.stream().map(PluginIdentifier::toString).toList());
   }

   public static enum Type {
      MISSING_DEPENDENCY,
      CYCLIC_DEPENDENCY,
      MANUAL_ORDER_CONFLICT;
   }

   /**
    * manualOrder is read only for MANUAL_ORDER_CONFLICT; the other types print dependencies alone.
    */
   public static record Entry(@Nonnull PluginIdentifier plugin, @Nonnull List<PluginIdentifier> dependencies, @Nonnull List<PluginIdentifier> manualOrder) {
   }
}
