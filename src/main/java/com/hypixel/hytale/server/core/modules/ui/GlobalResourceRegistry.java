/*
 * Keeps an ordered list of global UI resource paths that passed validation. register accepts a
 * path only if it is not blank, is at most 512 characters long, ends in .xaml in any letter case,
 * is not already listed, and the list holds fewer than 256 entries; each rejection is logged at
 * WARNING and returns false. Registration and removal are synchronized, while readers get an
 * unmodifiable snapshot.
 */
package com.hypixel.hytale.server.core.modules.ui;

import com.hypixel.hytale.logger.HytaleLogger;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import javax.annotation.Nonnull;

final class GlobalResourceRegistry {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   static final int MAX_RESOURCE_FILES = 256;
   static final int MAX_PATH_LENGTH = 512;
   private static final String XAML_EXTENSION = ".xaml";
   private final List<String> filePaths = new CopyOnWriteArrayList<>();

   /**
    * Checks run in order, so a 600-character duplicate is reported as too long; the 257th valid
    * path is rejected once 256 are held.
    */
   public synchronized boolean register(@Nonnull String filePath) {
      if (filePath.isBlank()) {
         LOGGER.at(Level.WARNING).log("Rejected global UI resource registration: the path is blank");
         return false;
      } else if (filePath.length() > 512) {
         LOGGER.at(Level.WARNING).log("Rejected global UI resource '%s': the path is longer than %d characters", filePath, 512);
         return false;
      } else if (!filePath.toLowerCase(Locale.ROOT).endsWith(".xaml")) {
         LOGGER.at(Level.WARNING).log("Rejected global UI resource '%s': the file is not a .xaml file", filePath);
         return false;
      } else if (this.filePaths.contains(filePath)) {
         LOGGER.at(Level.WARNING).log("Rejected duplicate global UI resource registration: '%s'", filePath);
         return false;
      } else if (this.filePaths.size() >= 256) {
         LOGGER.at(Level.WARNING).log("Rejected global UI resource '%s': exceeds the limit of %d files", filePath, 256);
         return false;
      } else {
         this.filePaths.add(filePath);
         return true;
      }
   }

   public synchronized boolean unregister(@Nonnull String filePath) {
      return this.filePaths.remove(filePath);
   }

   @Nonnull
   public List<String> getFilePaths() {
      // Not synchronized; the copy-on-write list lets it read safely during writes, and the copy
      // stays fixed afterwards.
      return List.copyOf(this.filePaths);
   }
}
