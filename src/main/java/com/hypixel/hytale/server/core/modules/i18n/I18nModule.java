/*
 * Maps full translation keys to texts, loading them lazily and keeping one cached result tagged
 * with the asset path it came from. getMessage asks translations, which compares the current
 * assets option with the cached path and rebuilds through load when they differ. load reads every
 * .lang file and passes each text through unescape. The cached record is replaced as a whole, so a
 * reader sees a matching path and map pair, never a mix of old and new.
 */
package com.hypixel.hytale.server.core.modules.i18n;

import com.hypixel.hytale.logger.HytaleLogger;
import com.hypixel.hytale.server.core.Options;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * The en-US translations of the asset pack given with {@code --assets}, read from
 * {@code Server/Languages/en-US/*.lang} on first use. Each file holds {@code key = text} lines; a key's full name is
 * the file name followed by the key, so {@code commands.workpool.desc} in {@code server.lang} is
 * {@code server.commands.workpool.desc}. Lines starting with {@code #} are comments, and {@code \n} in a text is a
 * line break.
 */
public final class I18nModule {
   private static final HytaleLogger LOGGER = HytaleLogger.forEnclosingClass();
   @Nonnull
   private static final String DEFAULT_LANGUAGE = "en-US";
   /**
    * Null until the first lookup; volatile so a record written by one thread is seen by the
    * others.
    */
   @Nullable
   private static volatile I18nModule.Loaded loaded;

   private I18nModule() {
   }

   /** The text for the key, or null when the asset pack has none (or no asset pack was given). */
   @Nullable
   public static String getMessage(@Nonnull String key) {
      return translations().get(key);
   }

   // Reloads when the asset folder option changed since the last load.
   @Nonnull
   private static Map<String, String> translations() {
      Path assets = Options.getOptionSet().valueOf(Options.ASSETS);
      I18nModule.Loaded current = loaded;
      // A null assets option compares equal to a cached null, so with no asset pack the empty map
      // is built once and then reused.
      if (current == null || !Objects.equals(current.assets, assets)) {
         current = new I18nModule.Loaded(assets, assets != null ? load(assets.resolve("Server").resolve("Languages").resolve(DEFAULT_LANGUAGE)) : Map.of());
         loaded = current;
      }

      return current.translations;
   }

   @Nonnull
   private static Map<String, String> load(@Nonnull Path languageFolder) {
      HashMap<String, String> translations = new HashMap<>();
      if (!Files.isDirectory(languageFolder)) {
         LOGGER.atWarning().log("No language folder at %s", languageFolder);
         return translations;
      }

      try (Stream<Path> files = Files.list(languageFolder)) {
         // Sorted by file name so the files are read in the same order every time.
         for (Path file : files.filter(path -> path.getFileName().toString().endsWith(".lang")).sorted().toList()) {
            String fileName = file.getFileName().toString();
            // For server.lang the prefix is server., so the key a.b becomes server.a.b.
            String prefix = fileName.substring(0, fileName.length() - ".lang".length()) + ".";
            List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
            for (int i = 0; i < lines.size(); i++) {
               String line = lines.get(i).strip();
               if (line.isEmpty() || line.startsWith("#")) {
                  continue;
               }

               // The first = splits the line, so a = b=c gives the key a and the text b=c.
               int equals = line.indexOf('=');
               // Covers both a line with no = (index -1) and one that starts with = (index 0, an
               // empty key).
               if (equals <= 0) {
                  LOGGER.atWarning().log("%s line %d is not 'key = text': %s", file, i + 1, line);
                  continue;
               }

               // A key repeated within a file keeps its last text.
               translations.put(prefix + line.substring(0, equals).strip(), unescape(line.substring(equals + 1).strip()));
            }
         }
      } catch (IOException e) {
         LOGGER.atWarning().withCause(e).log("Could not read the translations in %s", languageFolder);
      }

      return translations;
   }

   // Turns \n into a line break and \\ into one backslash; any other escaped character stays as written.
   @Nonnull
   private static String unescape(@Nonnull String text) {
      // Text with no backslash is returned as it is, without copying.
      if (text.indexOf('\\') < 0) {
         return text;
      }

      StringBuilder sb = new StringBuilder(text.length());
      for (int i = 0; i < text.length(); i++) {
         char c = text.charAt(i);
         // A backslash at the very end has nothing after it and is kept; an unknown escape such as
         // \t stays as a backslash followed by t.
         if (c == '\\' && i + 1 < text.length()) {
            char next = text.charAt(++i);
            switch (next) {
               case 'n' -> sb.append('\n');
               case '\\' -> sb.append('\\');
               default -> sb.append(c).append(next);
            }
         } else {
            sb.append(c);
         }
      }

      return sb.toString();
   }

   private record Loaded(@Nullable Path assets, @Nonnull Map<String, String> translations) {
   }
}
