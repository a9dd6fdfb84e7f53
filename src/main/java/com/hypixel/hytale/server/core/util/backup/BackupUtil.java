/*
 * Writes a zip of a folder together with in-memory entries. Files are walked, sorted and copied
 * under a prefix. The extra entries are written after them and take the place of files with the
 * same name, so each name appears once in the archive.
 */
package com.hypixel.hytale.server.core.util.backup;

import com.hypixel.hytale.common.util.PathUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.annotation.Nonnull;

/**
 * Zip archives of world folders.
 */
public final class BackupUtil {
   private BackupUtil() {
   }

   /**
    * Writes every file under {@code directory} as {@code entryPrefix + relative path}. An extra entry (relative name
    * to content) replaces the file of the same name.
    */
   public static void zipDirectory(
      @Nonnull Path directory, @Nonnull String entryPrefix, @Nonnull Map<String, byte[]> extraEntries, @Nonnull String comment, @Nonnull Path zip
   ) throws IOException {
      try (OutputStream out = Files.newOutputStream(zip); ZipOutputStream zipOut = new ZipOutputStream(out)) {
         // The comment goes into the zip's central directory, which is written when the stream
         // closes.
         zipOut.setComment(comment);
         // A missing folder still gives an archive holding only the extra entries and the comment.
         if (Files.isDirectory(directory)) {
            List<Path> files;
            try (Stream<Path> walk = Files.walk(directory)) {
               // The listing is collected and the walk closed before any writing. Sorting keeps
               // the entry order the same from one run to the next.
               files = walk.filter(Files::isRegularFile).sorted().toList();
            }

            for (Path file : files) {
               // Unix separators make names such as "region/a.bin" match the extraEntries keys on
               // every platform.
               String relative = PathUtil.toUnixPathString(directory.relativize(file));
               // Skipping the file here avoids a duplicate entry name, which ZipOutputStream
               // rejects with a ZipException.
               if (!extraEntries.containsKey(relative)) {
                  zipOut.putNextEntry(new ZipEntry(entryPrefix + relative));
                  Files.copy(file, zipOut);
                  zipOut.closeEntry();
               }
            }
         }

         for (Map.Entry<String, byte[]> entry : extraEntries.entrySet()) {
            // Extra entries follow the map's iteration order and are always written, whether or
            // not a file with that name existed.
            zipOut.putNextEntry(new ZipEntry(entryPrefix + entry.getKey()));
            zipOut.write(entry.getValue());
            zipOut.closeEntry();
         }
      }
   }
}
